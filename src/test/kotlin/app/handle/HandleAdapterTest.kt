package app.handle

import android.widget.FrameLayout
import android.widget.TextView
import com.galrinex.galrinex_android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HandleAdapterTest {

    @Test
    fun rowsShowEachHandleLinkAndATapPassesIt() {
        val tapped = ArrayList<String>()
        val adapter = HandleAdapter { tapped.add(it) }
        adapter.setHandles(listOf("anna", "ann"))

        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, 1)
        val link = holder.itemView.findViewById<TextView>(R.id.profile_share_call_link)!!
        link.performClick()

        assertEquals(2, adapter.itemCount)
        assertEquals("callapp.example/@ann", link.text.toString())
        assertEquals(listOf("callapp.example/@ann"), tapped)
    }
}
