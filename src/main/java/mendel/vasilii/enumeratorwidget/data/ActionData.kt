/*
 * Pairs an action name with string extras; the companion holds constants for action names and item
 * names.
 */
package mendel.vasilii.enumeratorwidget.data

class ActionData(val actionName: String) {

    companion object {
        const val ACTION_SET_DATE = "ACTION_SET_DATE"
        const val ACTION_SET_WIDGET_COLOR = "ACTION_SET_WIDGET_COLOR"
        const val ACTION_SET_WIDGET_SECOND_COLOR = "ACTION_SET_WIDGET_SECOND_COLOR"
        const val ACTION_SET_TEXT_COLOR = "ACTION_SET_TEXT_COLOR"
        const val ITEM_COLOR = "ITEM_COLOR"
        const val ITEM_DATE = "ITEM_DATE"
    }

    /**
     * A LinkedHashMap keeps entries in the order they were put in.
     */
    val data: MutableMap<String, String> = LinkedHashMap()

}
