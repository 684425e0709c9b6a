/*
 * Moves a three-page pager forward, checking each page before it leaves. Page 0 checks the
 * selections and page 1 checks the report text, both read from ObjectRef holders shared with the
 * setter classes. If the input is invalid a toast is shown and the pager stays put; otherwise it
 * animates to the next page and raises the progress value. On page 2 the selected option ids
 * become one result through the fragment, and that result goes to the save callback.
 */
package com.miletor.basketball.redesign.ui.profile

import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.PagerState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalPagerApi::class)
class NextButtonAction(
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val selectedOptions: Ref.ObjectRef<List<Option>>,
    private val fragment: DeleteAccountFragment,
    private val onSaveDeleteReason: (Long) -> Unit,
    private val progress: MutableFloatState,
    private val reportText: Ref.ObjectRef<String?>
) : () -> Unit {

    override fun invoke() {
        when (pagerState.currentPage) {
            0 -> {
                // Scrolling is suspending, so each page step runs as a coroutine on the given
                // scope, with its checks inside that coroutine.
                scope.launch {
                    if (selectedOptions.element.isEmpty()) {
                        Toast.makeText(
                            fragment.context,
                            "Please select an option to continue!",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        pagerState.animateScrollToPage(1)
                        // Progress becomes 0.66 after reaching page 1 and 1 after reaching page 2.
                        progress.floatValue = 0.66f
                    }
                }
            }

            1 -> {
                scope.launch {
                    reportText.element.run {
                        when {
                            isNullOrBlank() -> {
                                Toast.makeText(
                                    fragment.context,
                                    "Please write something to continue!",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            // A non-blank text of two characters such as "ab" stops here, while
                            // "abc" moves on to page 2.
                            length < 3 -> {
                                Toast.makeText(
                                    fragment.context,
                                    "Text should contain at least 3 characters to continue!",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            else -> {
                                pagerState.animateScrollToPage(2)
                                progress.floatValue = 1f
                            }
                        }
                    }
                }
            }

            // Only the option ids reach calculateResult, and its Long goes to onSaveDeleteReason
            // with no further check here.
            2 -> onSaveDeleteReason(fragment.calculateResult(selectedOptions.element.map { it.id }))
        }
    }
}
