/*
 * Holds string constants for the database file name and the names of three tables and their
 * columns. Each nested class pairs one table's NAME with a Cols class of column names, so callers
 * can write queries without literal strings. All tables share the ID, WIDGET_ID, TITLE and
 * TEXT_COLOR columns.
 */
package mendel.vasilii.enumeratorwidget.database;

public class EnumeratorDbSchema {

    public static final String DB_NAME = "enumerator.db";

    public static class Widget1x1Table{
        public static final String NAME = "widget1x1";

        public static class Cols{
            /**
             * Every table uses "_id" as its identifier column, which keeps the three Cols classes
             * consistent.
             */
            public static final String ID = "_id";
            public static final String WIDGET_ID = "widget_id";
            public static final String TYPE = "type";
            public static final String COLOR = "color";
            public static final String BORDER = "border";
            public static final String DATE = "date";
            public static final String TITLE = "title";
            public static final String TEXT_COLOR = "text_color";
            public static final String MARGIN = "margin";
        }
    }

    /**
     * Unlike the other two tables, this one has VALUE and two color columns instead of TYPE,
     * COLOR, BORDER and DATE.
     */
    public static class Widget2x1Table{
        public static final String NAME = "widget2x1";

        public static class Cols{
            public static final String ID = "_id";
            public static final String WIDGET_ID = "widget_id";
            public static final String VALUE = "value";
            public static final String TITLE = "title";
            public static final String FIRST_COLOR = "first_color";
            public static final String SECOND_COLOR = "second_color";
            public static final String TEXT_COLOR = "text_color";
            public static final String MARGIN = "margin";
        }
    }

    /**
     * Has the same columns as Widget1x1Table except that MARGIN is split into two columns.
     */
    public static class Widget2x2Table{
        public static final String NAME = "widget2x2";

        public static class Cols{
            public static final String ID = "_id";
            public static final String WIDGET_ID = "widget_id";
            public static final String TYPE = "type";
            public static final String COLOR = "color";
            public static final String BORDER = "border";
            public static final String DATE = "date";
            public static final String TITLE = "title";
            public static final String TEXT_COLOR = "text_color";
            /**
             * Renaming these strings changes the column names that any code using these constants
             * expects.
             */
            public static final String MARGIN_W = "margin_w";
            public static final String MARGIN_H = "margin_h";
        }
    }
}
