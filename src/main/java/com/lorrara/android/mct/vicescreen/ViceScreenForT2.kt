/*
 * Keeps a stack of presentations on one display, with the newest on top, plus a count of each kind
 * in the stack. A show call for a kind already in the stack pops the pages above the nearest one
 * of that kind and reuses it with the new text. Otherwise it shows a new presentation and pushes
 * it. popPage dismisses the top page and lowers its kind's count, which keeps the counts in step
 * with the stack.
 */
package com.lorrara.android.mct.vicescreen

import android.content.Context
import android.view.Display
import java.util.LinkedList

internal class ViceScreenForT2(private val display: Display) : ViceScreen {

    companion object {
        private const val PRESENTATION_TOKEN_WELCOME = 0
        private const val PRESENTATION_TOKEN_ONE_TEXT = 1
        private const val PRESENTATION_TOKEN_TWO_TEXT = 2
    }

    private var pageContext: Context? = null
    private val stack = LinkedList<AbsPresentation>()
    /**
     * Indexed by the tokens above. Each token is also the presentation's type, which popPage uses
     * to decrement.
     */
    private val presentationCount = IntArray(3)

    override fun setPageContext(context: Context?) {
        pageContext = context
    }

    override fun showWelcomePage(context: Context?) {
        // Reuse an existing page of this kind by popping everything above it
        if (presentationCount[PRESENTATION_TOKEN_WELCOME] > 0) {
            while (true) {
                val presentation = stack.peek() ?: break
                if (presentation is WelcomePresentation) {
                    return
                } else {
                    popPage()
                }
            }
        }
        val presentation = WelcomePresentation(
            checkContext(context),
            display,
            PRESENTATION_TOKEN_WELCOME
        )
        // Shown before it is pushed, so if show throws, the stack and counts stay unchanged.
        presentation.show()
        stack.push(presentation)
        presentationCount[PRESENTATION_TOKEN_WELCOME]++

    }

    override fun showTextPage(title: String, content: String, context: Context?) {
        // Blank content, meaning empty or whitespace only, selects the one-text page; otherwise
        // the two-text page is used.
        if (content.isBlank()) {
            if (presentationCount[PRESENTATION_TOKEN_ONE_TEXT] > 0) {
                while (true) {
                    val presentation = stack.peek() ?: break
                    if (presentation is OneTextViewPresentation) {
                        // The page is updated in place; it is not shown again and keeps its
                        // position in the stack.
                        presentation.title = title
                        return
                    } else {
                        popPage()
                    }
                }
            }
            val presentation = OneTextViewPresentation(
                checkContext(context),
                display,
                PRESENTATION_TOKEN_ONE_TEXT,
                title
            )
            presentation.show()
            stack.push(presentation)
            presentationCount[PRESENTATION_TOKEN_ONE_TEXT]++
        } else {
            if (presentationCount[PRESENTATION_TOKEN_TWO_TEXT] > 0) {
                while (true) {
                    val presentation = stack.peek() ?: break
                    if (presentation is TwoTextViewPresentation) {
                        presentation.title = title
                        // Both texts are rewritten, so a reused page shows nothing from the
                        // earlier call.
                        presentation.content = content
                        return
                    } else {
                        popPage()
                    }
                }
            }
            val presentation = TwoTextViewPresentation(
                checkContext(context),
                display,
                PRESENTATION_TOKEN_TWO_TEXT,
                title,
                content
            )
            presentation.show()
            stack.push(presentation)
            presentationCount[PRESENTATION_TOKEN_TWO_TEXT]++
        }
    }

    override fun popPage() {
        // Callers in this class pop only when the stack is non-empty.
        val presentation = stack.pop()
        if (presentation != null) {
            if (presentation.isShowing) {
                presentation.dismiss()
            }
            // type is the token the page was created with, so this undoes the matching increment.
            presentationCount[presentation.type]--
        }
    }

    override fun clear() {
        while (stack.isNotEmpty()) {
            // Pops from the top, so every page is dismissed and each count returns to zero.
            popPage()
        }
    }

    /**
     * Prefers the argument over pageContext. If both are null it throws, so a context must be set
     * or passed before the first page is shown.
     */
    private fun checkContext(context: Context?) =
        context ?: pageContext ?: throw IllegalArgumentException("context can not be null")
}
