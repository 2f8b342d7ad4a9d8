/*
 * Applies a one-step change to a stored 2x1 widget value and then redraws that widget. Callers
 * build the intent with getPlusIntent or getMinusIntent, which carry the widget id and +1 or -1.
 * onHandleIntent runs in the foreground with an ongoing notification, loads the record, adds the
 * step and saves it. It then broadcasts an update to WidgetProvider2x1 for that id only. As an
 * IntentService, it handles queued intents one at a time on a worker thread.
 */
package mendel.vasilii.enumeratorwidget.services

import android.app.IntentService
import android.app.Notification
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log

import mendel.vasilii.enumeratorwidget.MainActivity
import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x1

class Edit2x1Service : IntentService("mendel.vasilii.enumeratorwidget.edit2x1service") {

    override fun onHandleIntent(intent: Intent?) {
        // Notification id 10 is posted before any work and is removed by stopForeground(true) at
        // the end.
        startForeground(10, getNotification())
        Log.d("MyTag", "startEditService")
        if (intent == null) {
            stopSelf()
            return
        }

        val id = intent.getIntExtra(ID, -1)
        EnumeratorDatabase(applicationContext)
        val data = EnumeratorDatabase.getWidgetData2x1(id)

        // A missing VALUE extra gives 0, so the value is saved unchanged; for example, a value of
        // 5 with a minus intent becomes 4.
        val dValue = intent.getIntExtra(VALUE, 0)
        // Throws if no record exists for the id, including -1 when the ID extra is absent.
        data!!.value += dValue

        EnumeratorDatabase.setWidgetData2x1(data)

        update(id)

        // IntentService stops itself once no further intent is queued.
        stopForeground(true)
    }

    protected fun getNotification(): Notification {
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before a new one is made.
        val intent = PendingIntent.getActivity(applicationContext, 10,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = Notification.Builder(applicationContext)
        builder.setSmallIcon(R.mipmap.ic_round_launcher)
                .setContentIntent(intent)
                .setOngoing(true)
                .setContentTitle("Edit data")
        return builder.build()
    }

    /**
     * The explicit ACTION_APPWIDGET_UPDATE broadcast makes the provider's onUpdate run for this
     * single id.
     */
    private fun update(id: Int) {
        val intent = Intent(applicationContext, WidgetProvider2x1::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        applicationContext.sendBroadcast(intent)
    }

    companion object {

        const val ID = "id"
        const val VALUE = "value"

        const val MINUS = -1
        const val PLUS = 1

        fun getMinusIntent(context: Context, id: Int): Intent {
            val intent = Intent(context, Edit2x1Service::class.java)
            intent.putExtra(ID, id)
            intent.putExtra(VALUE, MINUS)
            return intent
        }

        fun getPlusIntent(context: Context, id: Int): Intent {
            val intent = Intent(context, Edit2x1Service::class.java)
            intent.putExtra(ID, id)
            intent.putExtra(VALUE, PLUS)
            return intent
        }
    }

}
