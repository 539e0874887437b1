/*
 * Contacts and groups through MainActivity's UI against the stub server in-process, with a second
 * (and third) account acting on the stub so that what one does reaches the other live: the friend
 * list with presence and search, adding a friend, answering friend requests and group invitations,
 * creating a group and managing it from its chat. Then the rules these rest on: invitation keys,
 * the group name limit and the role changes each role may make (DirectoryRulesTest holds the
 * directory order and presence).
 */
package ru.zenronor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer
import stub.StubUser

/**
 * Robolectric UI tests drive MainActivity against a StubServer that each instance starts and
 * closes for itself. Other accounts act directly on the stub or through a real APIClient.
 * `stub.device` opens a live connection for a user, which makes them online and lets the test
 * await events sent to them. `signIn` takes the account and its password, so a test can run as
 * Alice or as Bob. Here `waitFor` and `gone` match exact text, not substrings.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ContactsGroupsTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private val stub = StubServer.start()
    /**
     * Three accounts are made per test; one test adds a fourth. The display names are what the
     * screens show.
     */
    private val alice = stub.createUser("alice", "password1", name = "Алиса")
    private val bob = stub.createUser("bob", "password2", name = "Боб")
    private val carol = stub.createUser("carol", "password3", name = "Карина")

    @After
    fun close() = stub.close()

    private val repo get() = ui.activity.repo

    /**
     * Waits for a session, a live connection and the chat list title before the test continues.
     */
    private fun signIn(user: StubUser, password: String) {
        ui.runOnUiThread { repo.authenticate(stub.url, user.username, password) }
        waitUntil { repo.state.value.session != null && repo.state.value.connected }
        waitFor("Чаты")
    }

    /**
     * Polls the condition without a tree dump on timeout.
     */
    private fun waitUntil(condition: () -> Boolean) = ui.until(condition = condition)

    /**
     * Exact-text matching: "Карина" does not match a longer text that contains it.
     */
    private fun waitFor(text: String) = waitUntil { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = waitUntil { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Logs the account in on the stub so the test can call the API as that user.
     */
    private fun api(user: StubUser) = APIClient(stub.url, stub.login(user))

    @Test
    fun friendsShowSortedWithLivePresenceAndNarrowBySearch() {
        stub.befriend(alice, carol)
        stub.befriend(alice, bob)
        // Bob's device connection makes him online for Alice.
        val phone = stub.device(bob)
        signIn(alice, "password1")
        ui.onNodeWithContentDescription("Контакты").performClick()
        waitFor("В сети")
        // The list holds Bob's nodes followed by Carol's, so with one row each, index 0 is Bob and
        // index 1 is Carol.
        val names = ui.onAllNodesWithText("Боб").fetchSemanticsNodes() + ui.onAllNodesWithText("Карина").fetchSemanticsNodes()
        assertTrue(names[0].boundsInRoot.top < names[1].boundsInRoot.top)
        // Carol has no device connected, so she shows as offline.
        ui.onNodeWithText("Не в сети").assertExists()
        // Bob's only device goes away: the presence update reaches Alice at once.
        phone.close()
        // Once Bob's device closes, both friends show "Не в сети".
        waitUntil { ui.onAllNodesWithText("Не в сети").fetchSemanticsNodes().size == 2 }
        ui.onNodeWithText("Поиск по друзьям").performTextInput("@car")
        gone("Боб")
        ui.onNodeWithText("Карина").assertExists()
    }

    @Test
    fun aFriendIsAddedByExactLogin() {
        signIn(alice, "password1")
        ui.onNodeWithContentDescription("Добавить друга").performClick()
        // Two characters are too few: a search needs a full login of at least 3.
        ui.onNodeWithText("Логин").performTextInput("bo")
        ui.onNodeWithText("Найти").performClick()
        waitFor("Введите полный логин (от 3 символов)")
        // "@Bob", with an at-sign and a capital letter, still finds the login bob.
        ui.onNodeWithText("Логин").performTextReplacement("@Bob")
        ui.onNodeWithText("Найти").performClick()
        waitFor("@bob")
        ui.onNodeWithText("Добавить").performClick()
        waitFor("Запрос отправлен")
        // The stub records the request from Bob's side as incoming.
        assertEquals("incoming", stub.status(bob.id, alice.id))
    }

    @Test
    fun friendRequestsAreAcceptedOrDeclined() {
        signIn(alice, "password1")
        ui.onNodeWithContentDescription("Контакты").performClick()
        // The request arrives live while the contacts screen is already open.
        stub.request(bob, alice)
        waitFor("Запрос в друзья")
        ui.onNodeWithText("Принять").performClick()
        // Once accepted, Bob appears as a friend, offline since he has no device.
        waitFor("Не в сети")
        assertTrue(stub.isFriend(alice.id, bob.id))
        stub.request(carol, alice)
        waitFor("Запрос в друзья")
        ui.onNodeWithText("Отклонить").performClick()
        gone("Карина")
        // Declining leaves no relation on the stub in either direction.
        assertEquals("none", stub.status(alice.id, carol.id))
    }

    @Test
    fun groupInvitationsAreAcceptedOrDeclined() {
        stub.befriend(alice, bob)
        // Both groups are owned by Bob and have Carol as a member, so Alice is invited to existing
        // groups.
        val hike = stub.createGroup(bob, "Поход", carol)
        val fishing = stub.createGroup(bob, "Рыбалка", carol)
        signIn(alice, "password1")
        // Bob invites Alice through the API after she is signed in, so the invitation reaches her
        // live.
        runBlocking { api(bob).raw("/api/groups/$hike/invitations", "POST", obj("userId" to alice.id)) }
        waitFor("Боб приглашает в группу")
        ui.onNodeWithText("Принять").performClick()
        waitUntil { repo.state.value.groups.any { it.id == hike } }
        assertTrue(alice.id in stub.groups.getValue(hike).members)
        runBlocking { api(bob).raw("/api/groups/$fishing/invitations", "POST", obj("userId" to alice.id)) }
        // The second invitation card is found by its group name.
        waitFor("Рыбалка")
        ui.onNodeWithText("Отклонить").performClick()
        gone("Рыбалка")
        assertFalse(alice.id in stub.groups.getValue(fishing).members)
    }

    @Test
    fun aGroupIsCreatedWithChosenFriends() {
        stub.befriend(alice, bob)
        stub.befriend(alice, carol)
        // Bob's device connection receives the group creation event.
        val phone = stub.device(bob)
        signIn(alice, "password1")
        ui.onNodeWithContentDescription("Создать группу").performClick()
        ui.onNodeWithText("Название").performTextInput("Друзья")
        // The first toggle in the friend picker is Bob; the member check below relies on that.
        ui.onAllNodes(isToggleable())[0].performClick()
        ui.onNodeWithText("Создать").performClick()
        // Creating the group closes the "Новая группа" dialog.
        gone("Новая группа")
        waitFor("Друзья")
        val group = stub.groups.values.single()
        assertEquals(setOf(alice.id, bob.id), group.members.toSet())
        // Waits up to 10 seconds for Bob's device to receive "group:created".
        phone.await("group:created", seconds = 10)
    }

    @Test
    @Config(qualifiers = TALL)
    fun theOwnerManagesTheGroupFromItsChat() {
        stub.befriend(alice, bob)
        stub.befriend(alice, carol)
        // Dave is a friend who is not in the group, so he can be invited.
        val dave = stub.createUser("dave", "password4", name = "Дима")
        stub.befriend(alice, dave)
        val id = stub.createGroup(alice, "Клуб", bob, carol)
        signIn(alice, "password1")
        waitFor("Клуб")
        ui.onNodeWithText("Клуб").performClick()
        // The member count row opens the group's dialog.
        ui.onNodeWithText("3 участников").performClick()
        waitFor("О группе")
        // The first "Сделать админом" button is Bob's; the admin check further on relies on that.
        ui.onAllNodesWithText("Сделать админом")[0].performClick()
        waitFor("Администратор")
        // Index 1 of the remove buttons is Carol's, and her removal is checked on the stub.
        ui.onAllNodesWithText("Исключить из группы")[1].performClick()
        waitUntil { carol.id !in stub.groups.getValue(id).members }
        ui.onNodeWithText("Пригласить").performClick()
        waitUntil { stub.invitations.any { it.groupId == id && it.invitee == dave.id } }
        ui.onNodeWithText("Сменить фото группы").performClick()
        // Lets the photo tap start the picker before it is read.
        ui.waitForIdle()
        val picker = shadowOf(ui.activity).nextStartedActivityForResult
        val photo = File(ui.activity.cacheDir, "group.png").apply { writeBytes(png()) }
        shadowOf(ui.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The photo is fetched and drawn in place of the group's initial, in the dialog and then in the group's row.
        waitUntil { "GET /api/avatars/${stub.groups.getValue(id).avatar}" in stub.requestLog }
        // The group's initial "К" is replaced by the fetched photo.
        gone("К")
        ui.onNodeWithText("Название").performTextReplacement("Книжный клуб")
        ui.onNodeWithText("Переименовать").performClick()
        waitUntil { stub.groups.getValue(id).name == "Книжный клуб" }
        assertTrue(bob.id in stub.groups.getValue(id).admins)
        ui.onNodeWithContentDescription("Закрыть").performClick()
        ui.onNodeWithContentDescription("Назад к чатам").performClick()
        waitFor("Книжный клуб")
        // The photo replaces the initial in the list row as well.
        gone("К")
        ui.onNodeWithText("Книжный клуб").performClick()
        // Carol's removal leaves two members.
        ui.onNodeWithText("2 участников").performClick()
        waitFor("О группе")
        // Bob has just left (his leaving has not reached the app): removing him fails, and the dialog says why.
        stub.groups.getValue(id).members -= bob.id
        ui.onNodeWithText("Исключить из группы").performClick()
        // The error is matched inside the dialog, not elsewhere on the screen.
        waitUntil { ui.onAllNodes(hasText("Участник не найден") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Удалить группу").performClick()
        ui.onNodeWithText("Да").performClick()
        // Deleting the group removes it from the stub and leaves no chat selected.
        waitUntil { id !in stub.groups && repo.state.value.selectedPeer.isEmpty() }
        waitFor("Чаты")
    }

    @Test
    fun anInvitationReplyKeepsItsErrorUnderTheGroupKey() {
        stub.befriend(alice, bob)
        val id = stub.createGroup(bob, "Поход")
        signIn(alice, "password1")
        runBlocking { api(bob).raw("/api/groups/$id/invitations", "POST", obj("userId" to alice.id)) }
        waitFor("Боб приглашает в группу")
        // The group is deleted before Alice answers: her reply fails and the card says why.
        runBlocking { api(bob).raw("/api/groups/$id", "DELETE") }
        ui.onNodeWithText("Принять").performClick()
        waitFor("Приглашение не найдено")
        // The error is kept under the key for the group's invitation, and it is the only entry.
        assertEquals(mapOf(groupInvitationKey(id) to "Приглашение не найдено"), repo.state.value.invitationErrors)
        // An invitation's target is its group id when it has one, and its own id otherwise.
        assertEquals(id, Invitation("inv1", groupId = id).target)
        assertEquals("inv1", Invitation("inv1").target)
    }

    @Test
    fun aGroupNameKeepsEightyCharactersAndNeedsAMember() {
        stub.befriend(alice, bob)
        signIn(alice, "password1")
        ui.onNodeWithContentDescription("Создать группу").performClick()
        // Typing 100 characters keeps only the first 80 in the group name.
        ui.onNodeWithText("Название").performTextInput("я".repeat(100))
        waitUntil { repo.state.value.groupCreation.name.length == 80 }
        ui.onNodeWithText("80/80").assertExists()
        // Create stays disabled with no member chosen, even with a name filled in.
        ui.onNodeWithText("Создать").assertIsNotEnabled()
        // Calls the repository directly with a blank name and one member, skipping the UI.
        ui.runOnUiThread { repo.createGroup("   ", listOf(bob.id)) }
        // A blank name is refused before any request: the log holds no group POST.
        assertTrue(stub.requestLog.none { it.startsWith("POST /api/groups") })
    }

    @Test
    @Config(qualifiers = TALL)
    fun anAdminRenamesButOnlyTheOwnerChangesRolesAndRemoves() {
        stub.befriend(alice, bob)
        val id = stub.createGroup(alice, "Клуб", bob, carol)
        // Alice promotes Bob through the API before he signs in, so he opens the group as an
        // admin.
        runBlocking { api(alice).raw("/api/groups/$id/members/${bob.id}", "PATCH", obj("role" to "admin")) }
        signIn(bob, "password2")
        waitFor("Клуб")
        ui.onNodeWithText("Клуб").performClick()
        ui.onNodeWithText("3 участников").performClick()
        waitFor("О группе")
        // An admin may rename the group.
        ui.onNodeWithText("Переименовать").assertExists()
        // Neither the promote nor the remove buttons are shown to a non-owner.
        assertTrue(ui.onAllNodesWithText("Сделать админом").fetchSemanticsNodes().isEmpty())
        assertTrue(ui.onAllNodesWithText("Исключить из группы").fetchSemanticsNodes().isEmpty())
        ui.onNodeWithText("Покинуть группу").assertExists()
    }
}
