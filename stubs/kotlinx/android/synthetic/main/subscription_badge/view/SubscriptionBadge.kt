// Stand-in for the view accessors the Kotlin Android Extensions plugin generates for layout
// subscription_badge (the plugin cannot run here): only the views the app reads.
package kotlinx.android.synthetic.main.subscription_badge.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.dordavio.blueprint.R

val View.icon: AppCompatImageView get() = findViewById(R.id.icon)

val View.name: AppCompatTextView get() = findViewById(R.id.name)

val View.price: AppCompatTextView get() = findViewById(R.id.price)
