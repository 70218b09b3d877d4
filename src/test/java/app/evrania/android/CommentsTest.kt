/*
 * Drives the comments sheet through the running app while a Guest, talking to the server directly,
 * seeds photos and comments and reads back what the app wrote. Each UI step waits on visible text
 * or semantics, because the server calls run off the test thread. The last test checks the like
 * toggle and the time label with no UI at all.
 */
package app.evrania.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.evrania.android.core.CommentRelativeTime
import app.evrania.android.models.CommentItem
import app.evrania.stub.StubEvent
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 11: the comments sheet on a photo. */
class CommentsTest : ViewerAppTest() {
    private val commentField = hasSetTextAction() and hasText("Add a comment…")
    /**
     * A substring match, so the label still matches if it carries more text than "Your name".
     */
    private val nameField = hasSetTextAction() and hasText("Your name", substring = true)

    /** The photo's comments as another guest sees them on the server. */
    private fun Guest.comments(token: String, photo: String) =
        call("GET", "media/$photo/comments?eventToken=$token")["comments"]!!.jsonArray.map { it.jsonObject }

    /**
     * Matches the node that has both the "Comments" description and the count n as text, that is,
     * the count on the comments button. It waits until that count appears.
     */
    private fun countShown(n: Int) = rule.waitUntil(WAIT) {
        rule.onAllNodes(hasContentDescription("Comments") and hasText("$n")).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Seeds 21 comments c1 to c21, so the oldest, c1, falls outside the first page loaded.
     */
    @Test
    fun sheetListsAuthorTextTimeAndLoadsEarlierPageAbove() {
        val token = newEvent()
        val ann = Guest("Ann", token)
        val photo = ann.postPhoto()
        repeat(21) { ann.call("POST", "media/$photo/comments", """{"eventToken":"$token","body":"c${it + 1}"}""") }
        open(token).use {
            countShown(21)
            rule.onNodeWithContentDescription("Comments").performClick()
            waitForText("Load earlier comments")
            rule.onAllNodesWithText("Ann")[0].assertExists()
            // Checks that a relative time label was drawn, without depending on its exact wording.
            rule.onAllNodesWithText(" ago", substring = true)[0].assertExists() // "0 minutes ago"
            rule.onNodeWithText("c1").assertDoesNotExist()
            rule.onNodeWithText("Load earlier comments").performClick()
            waitForText("c1")
            // The earlier page is inserted above: c1's top edge has a smaller y than c2's.
            assertTrue(top("c1") < top("c2"))
            rule.onNodeWithText("Load earlier comments").assertDoesNotExist()
        }
    }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Waits for an enabled like button. The button stays disabled until the previous answer
     * arrives, so this also waits out an earlier click. With click = false it only waits.
     */
    private fun like(click: Boolean = true) {
        val button = hasContentDescription("Like comment") and isEnabled()
        rule.waitUntil(WAIT) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        if (click) rule.onNode(button).performClick()
    }

    @Test
    fun postWithNameThenLikeEditAndDeleteOwnComment_countFollows() {
        val token = newEvent()
        val ann = Guest("Ann", token)
        val photo = ann.postPhoto()
        openViewer(token).use {
            waitForText("1 / 1")
            rule.onAllNodesWithContentDescription("Comments").onLast().performClick()
            rule.onNode(commentField).performTextInput("Hello")
            // A one-letter name, "B", must be refused with the length message. Adding "o" then
            // gives the accepted name "Bo".
            rule.onNode(nameField).performTextInput("B")
            rule.onNodeWithText("Post").performClick()
            waitForText("Use at least 2 characters.")
            rule.onNode(nameField).performTextInput("o")
            rule.onNodeWithText("Post").performClick()
            // The name field goes away once a name has been set, which shows that the post went
            // through.
            rule.waitUntil(WAIT) { rule.onAllNodes(nameField).fetchSemanticsNodes().isEmpty() }
            waitForText("Bo")
            rule.onNode(commentField).assertExists() // the draft was cleared
            rule.onNodeWithText("Hello").assertExists()
            countShown(1)

            // Each pass clicks, waits until the server's likeCount reaches n, waits for the button
            // to be enabled again, then checks that the sheet shows n.
            for (n in listOf("1", "0")) { // like, then unlike (the button waits for each answer)
                like()
                rule.waitUntil(WAIT) { ann.comments(token, photo)[0]["likeCount"]!!.jsonPrimitive.content == n }
                like(click = false)
                // Limiting the match to nodes inside a dialog keeps the count on the comments
                // button behind the sheet from matching.
                rule.onNode(hasText(n) and hasAnyAncestor(isDialog())).assertExists()
            }

            rule.onNodeWithText("Edit").performClick()
            rule.onNode(hasSetTextAction() and hasText("Hello")).performTextReplacement("Hello there")
            rule.onNodeWithText("Save").performClick()
            waitForText("Edit")
            rule.onNodeWithText("Hello there").assertExists()
            assertEquals("Hello there", ann.comments(token, photo)[0]["body"]!!.jsonPrimitive.content)

            rule.onNodeWithText("Delete").performClick()
            waitForText("Delete this comment?")
            // While the confirm dialog is up, the comment must still be on the server.
            assertEquals(1, ann.comments(token, photo).size)
            // The row's Delete is still in the tree, so onLast picks the dialog's confirm button.
            rule.onAllNodesWithText("Delete").onLast().performClick()
            waitForTextGone("Hello there")
            assertEquals(0, ann.comments(token, photo).size)
            countShown(0)
        }
    }

    @Test
    fun failedCallsShowTheServersMessageInTheBanner() {
        val token = newEvent()
        val ann = Guest("Ann", token)
        val photo = ann.postPhoto()
        ann.call("POST", "media/$photo/comments", """{"eventToken":"$token","body":"Hi"}""")
        open(token).use {
            countShown(1)
            rule.onNodeWithContentDescription("Comments").performClick()
            waitForText("Hi")
            // Posting without a name is refused by the server.
            rule.onNode(commentField).performTextInput("Hello")
            rule.onNodeWithText("Post").performClick()
            waitForText("Set your display name first")
            // The window closes: a like is refused and taken back.
            server.addEvent(StubEvent(token, "Party", Instant.now().minusSeconds(7200), Instant.now().minusSeconds(60)))
            rule.onNodeWithContentDescription("Like comment").performClick()
            waitForText("The event's gallery is not open")
            // The like first showed 1 at once; after the refusal no "1" may remain in the sheet.
            rule.onAllNodes(hasText("1") and hasAnyAncestor(isDialog())).assertCountEquals(0)
        }
    }

    @Test
    fun likeToggleAndTimeLabelRules() {
        // Starting from 2 likes, not liked: liking gives 3 and liked; un-liking a liked 2 gives 1.
        // A liked item at 0 gives 0 and not liked, so the count never drops below zero.
        val item = CommentItem("c", "b", "2020-03-05T12:00:00Z", "Ann", likeCount = 2, likedByMe = false, isMine = false)
        assertEquals(item.copy(likeCount = 3, likedByMe = true), item.optimisticLikeToggle())
        assertEquals(item.copy(likeCount = 1, likedByMe = false), item.copy(likedByMe = true).optimisticLikeToggle())
        assertEquals(item.copy(likeCount = 0), item.copy(likeCount = 0, likedByMe = true).optimisticLikeToggle())
        // A 2020 time is shown as a date in the given locale. A string that cannot be parsed comes
        // back unchanged.
        assertEquals("Mar 5, 2020", CommentRelativeTime.displayString(item.createdAt, Locale.US))
        assertEquals("not a date", CommentRelativeTime.displayString("not a date", Locale.US))
    }
}
