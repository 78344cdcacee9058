/*
 * Hosts the app's single Compose screen. The activity owns a MainViewModel and passes its state
 * flow, collected as Compose state, to ScaffoldContent together with the activity itself, then
 * applies the result to the scaffold's padding.
 */
package uk.co.dorrelor.lumiximporter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import uk.co.dorrelor.lumiximporter.ui.MainViewModel

class MainActivity : ComponentActivity() {
    /**
     * Kept public; the test reads and drives the model through this property.
     */
    val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Scaffold { padding -> ScaffoldContent(this, viewModel.state.collectAsState(), this)(padding) }
            }
        }
    }
}
