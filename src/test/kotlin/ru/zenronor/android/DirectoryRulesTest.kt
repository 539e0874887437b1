/*
 * The contact directory's rules: only friends are listed, in Russian name order regardless of case
 * (then by id), narrowed by name, login or "@login"; presence strings map to the three shown states.
 */
package ru.zenronor.android

import org.junit.Assert.assertEquals
import org.junit.Test

class DirectoryRulesTest {
    @Test
    fun directoryListsFriendsOnlyInNameOrderAndMapsPresence() {
        val people = listOf(
            Contact("3", "Ёжик", "yozh", status = "friend"),
            Contact("2", "анна", "anna", status = "friend"),
            Contact("1", "Анна", "anna2", status = "friend"),
            Contact("4", "Борис", "boris", status = "incoming"),
        )
        assertEquals(listOf("1", "2", "3"), contactDirectoryPeople(people).map { it.id })
        assertEquals(listOf("1", "2"), contactDirectoryPeople(people, " @ANNA ").map { it.id })
        assertEquals(listOf("3"), contactDirectoryPeople(people, "yo").map { it.id })
        assertEquals(
            listOf(DirectoryPresence.ONLINE, DirectoryPresence.DND, DirectoryPresence.OFFLINE, DirectoryPresence.OFFLINE),
            listOf("Online", "dnd", "away", null).map(::visibleDirectoryPresence),
        )
    }
}
