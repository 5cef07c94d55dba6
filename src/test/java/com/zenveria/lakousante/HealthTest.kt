/*
 * Unit tests for the pure Health helpers. checkSigns must match danger signs in English, Creole
 * and French, and pair words only within one sentence. maxUrgency ranks levels, redact masks names
 * and contact details, and parse pulls a capped record out of model text.
 */
package com.zenveria.lakousante

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthTest {
    private fun labels(note: String) = Health.checkSigns(note).map { it.label }

    @Test
    fun checkSignsReadsEachLanguageAndPairsWordsWithinOneSentence() {
        assertEquals(listOf("Convulsions"), labels("He had fits last night."))
        assertEquals(listOf("Unable to drink or breastfeed"), labels("Ti bebe a pa ka tete."))
        assertEquals(listOf("Stiff neck"), labels("Raideur de la nuque depuis hier."))
        assertEquals(listOf("Signs of severe dehydration"), labels("Je l fon depi maten."))
        assertEquals(listOf("Bleeding in pregnancy"), labels("She is pregnant and bleeding since this morning."))
        // Pregnant and bleeding fall in different sentences here, so they are not paired into a
        // sign.
        assertTrue(labels("She is pregnant. Her brother is bleeding from a cut.").isEmpty())
    }

    @Test
    fun maxUrgencyRanksUnknownLevelsBelowKnownOnes() {
        assertEquals("refer_24h", Health.maxUrgency("follow_up", "refer_24h"))
        // urgent is not a known level, so follow_up wins despite the stronger-sounding word.
        assertEquals("follow_up", Health.maxUrgency("follow_up", "urgent"))
        assertEquals("home_care", Health.maxUrgency("urgent", "home_care"))
        // When both levels are unknown, this case returns the first argument.
        assertEquals("urgent", Health.maxUrgency("urgent", "later"))
        assertEquals("follow_up", Health.maxUrgency("follow_up", null))
    }

    @Test
    fun redactRemovesNamePartsTitlesThenEmailsPhonesAndLongNumbers() {
        val r = Health.redact(
            "Lina Morel came with Madan Pierre. Mail lab3412567890@example.org, call 50934125678, file 12345678.",
            "Lina  Morel"
        )
        // Each word of the name is masked wherever it appears, and so is the title with the word
        // after it. The phone pattern also takes the space before the number, hence call[PHONE].
        // The count of 6 is three names, an email, a phone and a number.
        assertEquals("[NAME] [NAME] came with [NAME]. Mail [EMAIL], call[PHONE], file [NUMBER].", r.text)
        assertEquals(6, r.count)
        // A blank name masks nothing and gives a count of 0.
        assertEquals(Health.Redacted("A cough.", 0), Health.redact("A cough.", " "))
    }

    @Test
    fun parseFindsTheJsonInFencesOrProseAndCapsItsValues() {
        val fenced = Health.parse("```json\n{\"urgency\":\"refer_now\",\"follow_up_days\":-3}\n```")
        assertEquals("refer_now", fenced.urgency)
        // Negative follow-up days are raised to 0.
        assertEquals(0, fenced.followUpDays)
        val a = Health.parse(
            "Here is the record: {\"urgency\":\"soon\",\"danger_signs\":[\"a\",\" \",\"b\",\"c\",\"d\",\"e\",\"f\"]," +
                "\"symptoms\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"],\"summary\":\"" + "x".repeat(500) +
                "\",\"follow_up_days\":30} Hope it helps."
        )
        // An urgency outside the known set becomes follow_up.
        assertEquals("follow_up", a.urgency)
        // The blank entry is dropped before the list is cut to five.
        assertEquals(listOf("a", "b", "c", "d", "e"), a.dangerSigns)
        assertEquals(6, a.symptoms.size)
        assertEquals(400, a.summary.length)
        // Caps worked here: symptoms at 6, summary at 400 characters, follow-up days at 14;
        // missing days default to 2.
        assertEquals(14, a.followUpDays)
        assertEquals(2, Health.parse("{}").followUpDays)
    }

    @Test(expected = IllegalArgumentException::class)
    fun parseRefusesAnAnswerWithoutJson() {
        Health.parse("I cannot help with that.")
    }
}
