package mendel.vasilii.enumeratorwidget.data

/**
 * Widget Data class for 1x1 widget
 */
class WidgetData1x1 : WidgetDataBase() {
    // widget margin
    var margin: Int = 0

}
