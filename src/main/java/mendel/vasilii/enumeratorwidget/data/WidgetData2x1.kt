package mendel.vasilii.enumeratorwidget.data

/**
 * Widget Data class for 2x1 widget
 */
class WidgetData2x1 {
    // widget id
    var id: Int = 0
    // widget title
    var title: String? = null
    // current widget value
    var value: Int = 0
    // first widget background color
    var firstColor: Int = 0
    // second widget background color
    var secondColor: Int = 0
    // text widget color
    var textColor: Int = 0
    // widget margin
    var margin: Int = 0
}
