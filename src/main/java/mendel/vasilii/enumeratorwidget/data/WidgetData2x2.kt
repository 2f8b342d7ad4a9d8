package mendel.vasilii.enumeratorwidget.data

/**
 * Widget Data class for 2x2 widget
 */
class WidgetData2x2 : WidgetDataBase() {

    // horizontal widget margin
    var marginW: Int = 4
    // vertical widget margin
    var marginH: Int = 4

}
