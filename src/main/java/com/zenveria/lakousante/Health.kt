/*
 * Screens a free-text visit note and prepares it for a language model. checkSigns runs a fixed
 * regex checklist and maxUrgency merges levels by their rank in URGENCY_ORDER. redact swaps the
 * patient's name and identifiers for placeholder tags. buildPrompt embeds the redacted note and
 * the checklist labels. parse turns the model's reply into an Answer, falling back to defaults and
 * clamps where fields are missing or out of range. Urgency strings throughout must be members of
 * URGENCY_ORDER, whose list position is the ranking.
 */
package com.zenveria.lakousante

import org.json.JSONException
import org.json.JSONObject

/**
 * Screening helpers for a visit note written in Haitian Creole, French or English.
 * This file does the deterministic part: find the danger signs, rank urgency levels,
 * and strip the patient's name and direct identifiers before the note goes into the
 * prompt. It also builds the prompt and parses the model's answer.
 */
object Health {

    /**
     * level holds an URGENCY_ORDER key taken from the matching SIGNS entry; label is the English
     * phrase passed to the prompt.
     */
    data class Sign(val level: String, val label: String)

    /**
     * Built only by parse, so urgency is always in URGENCY_ORDER, each list is capped, and
     * followUpDays lies in 0..14.
     */
    data class Answer(
        val urgency: String,
        val dangerSigns: List<String>,
        val symptoms: List<String>,
        val summary: String,
        val followUpDays: Int,
    )

    /**
     * count is the total number of replacements across every pattern, not the number of distinct
     * identifiers.
     */
    data class Redacted(val text: String, val count: Int)

    /**
     * Fields are positional in SAMPLES, so their order here must match the entries there.
     */
    data class Sample(
        val label: String, val lang: String, val age: String, val sex: String,
        val pregnant: Boolean, val name: String, val text: String
    )

    // ---------------- Rules: danger signs and the urgency level each one implies ----------------

    val URGENCY_ORDER = listOf("home_care", "follow_up", "refer_24h", "refer_now")

    /**
     * Keyed by the same strings as URGENCY_ORDER; each Triple holds two short labels and a
     * one-line instruction for that level.
     */
    val URGENCY_TEXT = mapOf(
        "refer_now" to Triple(
            "Refer now", "Voye kounye a", "Go to the health center today, now."
        ),
        "refer_24h" to Triple(
            "Refer within 24 h", "Voye nan 24 \u00e8",
            "The clinic should see this person within a day."
        ),
        "follow_up" to Triple(
            "Follow up", "Swiv", "Visit again on the follow-up date."
        ),
        "home_care" to Triple(
            "Care at home", "Swen lakay", "Care at home; come back if anything gets worse."
        ),
    )

    /**
     * Thirteen rules, ten at refer_now and three at refer_24h. The `[^.]{0,N}` gaps keep paired
     * terms within one sentence, so "pregnant. No bleeding." does not match the pregnancy-bleeding
     * rule. In the fever rule, the `(?! and )` guard stops "cough for 3 days and fever" from
     * matching.
     */
    private val SIGNS = listOf(
        Triple(
            "refer_now", "Convulsions",
            Regex("\\b(convuls\\w*|seizures?|fits)\\b|\\bkriz\\b|malkadi|konvilsyon", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Unable to drink or breastfeed",
            Regex("(can'?t|cannot|unable to|not able to) (drink|breastfeed|feed)|" +
                "not (drinking|breastfeeding)|pa ka (bw\u00e8|bwe|tete|manje)|ne (peut|veut) (pas|plus) (boire|t\u00e9ter)", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Vomits everything",
            Regex("vomit(s|ing)? everything|vomi tout|vomit tout", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Very sleepy or unconscious",
            Regex("\\b(letharg\\w*|unconscious|very sleepy|hard to wake|not waking)\\b|" +
                "san konesans|d\u00f2mi anpil|pa reveye|inconscient|somnolent", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Chest indrawing",
            Regex("chest (in-?drawing|pulls? in)|vant (li )?rale|lestomak (li )?rale|tirage", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Fast or difficult breathing",
            Regex("(fast|rapid|difficult|hard) breathing|breath(ing|es) (fast|quickly)|short of breath|" +
                "respire (vit|di|difisil)|souf kout|respiration (rapide|difficile)", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Bleeding in pregnancy",
            Regex("(pregnan\\w*|ansent|enceinte)[^.]{0,80}(bleed\\w*|senyen|saign\\w*)|" +
                "(bleed\\w*|senyen|saign\\w*)[^.]{0,80}(pregnan\\w*|ansent|enceinte)", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Blurred vision with headache",
            Regex("blurr?(ed|y) vision|vision is blurr?y|w\u00e8 twoub|je (li? )?twoub|vision floue", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Stiff neck",
            Regex("stiff neck|kou (li? )?di|raideur (de la )?nuque", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_now", "Signs of severe dehydration",
            Regex("sunken eyes|je (li? )?fon|yeux enfonc\u00e9s|very dry mouth", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_24h", "Blood in stool",
            Regex("blood in (the )?stool|bloody (stool|diarrh\\w*)|san nan (poupou|wat\u00e8|saldo)|sang dans les selles", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_24h", "Fever for 3 days or more",
            Regex("fever[^.]{0,30}([3-9]|[1-9]\\d|three|four|five|several) days|" +
                "([3-9]|[1-9]\\d|three|four|five) days?((?! and )[^.]){0,30}fever|" +
                "lafy\u00e8v[^.]{0,30}([3-9]|[1-9]\\d|twa|kat|senk) jou|" +
                "fi\u00e8vre[^.]{0,30}([3-9]|[1-9]\\d) jours", RegexOption.IGNORE_CASE)
        ),
        Triple(
            "refer_24h", "Swelling in pregnancy",
            Regex("(pregnan\\w*|ansent|enceinte)[^.]{0,80}(swell\\w*|swollen|anfle|gonfl\\w*)", RegexOption.IGNORE_CASE)
        ),
    )

    /** Findings from the danger-sign checklist: deterministic, no model involved. */
    fun checkSigns(text: String): List<Sign> =
        SIGNS.filter { it.third.containsMatchIn(text) }.map { Sign(it.first, it.second) }

    /** The more urgent of two levels. */
    fun maxUrgency(a: String, b: String?): String {
        // A null second level leaves the first unchanged, so callers can fold an optional model
        // answer into the checklist result.
        if (b == null) return a
        // Ranks are list positions: follow_up (1) against refer_24h (2) gives refer_24h. An
        // unknown string gets index -1, so it loses to any known level.
        return if (URGENCY_ORDER.indexOf(b) > URGENCY_ORDER.indexOf(a)) b else a
    }

    // ---------------- De-identification: runs on the phone, before the model ----------------

    /**
     * Replace the patient's name and obvious direct identifiers before the note reaches the
     * model. This is pattern-based, not a guarantee: names in running text the agent did not
     * enter in the patient field will not be caught.
     */
    fun redact(text: String, patientName: String): Redacted {
        // The local swap function updates t and count, so each pattern runs on the output of the
        // previous one.
        var t = text
        var count = 0
        fun swap(regex: Regex, replacement: String) {
            // The lambda runs once per match, so count goes up per occurrence; a name part that
            // appears twice adds 2.
            t = regex.replace(t) { count++; replacement }
        }

        // The name the agent typed into the patient field.
        val parts = patientName.split(Regex("\\s+")).filter { it.length >= 2 }
        // Single letters are dropped so initials don't blank every matching word. A blank name
        // leaves nothing, and this step is skipped.
        if (parts.isNotEmpty()) {
            // Escaping keeps characters such as '.' or '-' in a typed name literal. The word
            // boundaries stop "Jean" from matching inside "Jeanne".
            for (p in parts) swap(Regex("\\b" + Regex.escape(p) + "\\b", RegexOption.IGNORE_CASE), "[NAME]")
        }

        // Titles followed by a capitalised name: "Mr", "Mrs", "Madan", "Mesye", "Doktè", ...
        swap(Regex("\\b(Mr|Mrs|Ms|Mme|Mlle|Madan|Madam|Msye|Mesye|Manmz\u00e8l|Dokt\u00e8|Dr)\\.?\\s+\\p{Lu}[\\p{L}'-]+(\\s+\\p{Lu}[\\p{L}'-]+)?"), "[NAME]")

        // IGNORE_CASE lets the letter-only top-level-domain class match lower-case addresses.
        swap(Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE), "[EMAIL]")
        // Runs before the long-digit rule, so a bare run such as 0123456789 splits as 01 / 2345 /
        // 6789 and becomes [PHONE] rather than [NUMBER].
        swap(Regex("(?:\\+?509|\\+?1)?[\\s.-]?\\(?\\d{2,4}\\)?[\\s.-]?\\d{3,4}[\\s.-]?\\d{4}\\b"), "[PHONE]")
        // Any standalone run of six or more digits still left after the phone pattern is replaced.
        swap(Regex("\\b\\d{6,}\\b"), "[NUMBER]") // MRN / case ID style long digit runs

        // count here is the sum of replacements from all five pattern groups.
        return Redacted(t, count)
    }

    // ---------------- Prompt + answer parsing ----------------

    fun buildPrompt(note: String, ageBand: String, sex: String, pregnant: Boolean, signs: List<Sign>): String {
        // The note sits between triple-quote lines so the model can tell it apart from the
        // instructions. The checklist labels are joined with "; ", or the word "nothing" is used
        // when the list is empty.
        val lines = listOf(
            "You help a community health agent in rural Haiti write a clear visit record. You do not diagnose and you never suggest medicines.",
            "Read the visit note (it may be in Haitian Creole, French or English) and return only JSON with:",
            "urgency: refer_now (danger sign, go to the health center now), refer_24h, follow_up, or home_care;",
            "danger_signs: short English phrases, only signs actually described;",
            "symptoms: short English phrases;",
            "summary: one or two plain English sentences for the clinic, at most 35 words, never names;",
            "follow_up_days: days until the next home visit (0 if referred now).",
            "When unsure between two levels, choose the more urgent one.",
            "Patient: age $ageBand, sex $sex" + (if (pregnant) ", pregnant" else "") + ".",
            "A checklist already found: " +
                (if (signs.isEmpty()) "nothing" else signs.joinToString("; ") { it.label }) + ".",
            "Visit note:",
            "\"\"\"",
            note,
            "\"\"\"",
        )
        // Lines are joined with single newlines, so a multi-line note keeps its own line breaks
        // inside the quotes.
        return lines.joinToString("\n")
    }

    /** Pull the JSON object out of the model's reply (it may add a sentence or a fence). */
    @Throws(JSONException::class)
    fun parse(raw: String): Answer {
        // Only a fence at the very start or end is stripped; surrounding prose is handled by the
        // brace search below.
        val cleaned = raw.trim()
            .removePrefix("```json").removePrefix("```").removeSuffix("```")
        // First '{' to last '}' keeps nested objects intact. For "Here: {"urgency":"refer_now"}
        // ok", only the braces and their contents are parsed.
        val open = cleaned.indexOf('{')
        val close = cleaned.lastIndexOf('}')
        // require throws IllegalArgumentException here, while malformed JSON inside the braces
        // throws JSONException from the constructor.
        require(open >= 0 && close > open) { "The AI answer was not JSON." }
        val json = JSONObject(cleaned.substring(open, close + 1))

        // A missing or unrecognised urgency falls back to follow_up, so Answer.urgency is always a
        // ranked level.
        val urgency = json.optString("urgency").let { if (it in URGENCY_ORDER) it else "follow_up" }
        // Blank entries are skipped and the list stops at max, so extra items beyond the cap are
        // ignored.
        fun arr(key: String, max: Int): List<String> {
            val a = json.optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until a.length()) {
                val s = a.optString(i)
                if (s.isNotBlank()) out.add(s)
                if (out.size >= max) break
            }
            return out
        }
        // A missing summary becomes an empty string. A missing follow_up_days becomes 2, and the
        // value is clamped, so 30 becomes 14 and -1 becomes 0.
        return Answer(
            urgency = urgency,
            dangerSigns = arr("danger_signs", 5),
            symptoms = arr("symptoms", 6),
            summary = json.optString("summary").take(400),
            followUpDays = json.optInt("follow_up_days", 2).coerceIn(0, 14),
        )
    }

    // ---------------- Sample notes ----------------

    val VILLAGES = listOf("Bas-Limb\u00e9", "Plaine-du-Nord", "Milot", "Quartier-Morin", "Limonade", "Acul-du-Nord")

    /**
     * Each entry lists label, language code, age band, sex, pregnancy flag, the name to redact,
     * and the note text, in that order.
     */
    val SAMPLES = listOf(
        Sample(
            "EN \u00b7 child breathing fast", "en", "0-4", "m", false,
            "Luc Duval",
            "Visited the Duval family. Their son, 2 years old, has had a cough for 3 days and fever since yesterday. He is breathing fast and his chest pulls in when he breathes. He is still drinking a little."
        ),
        Sample(
            "HT \u00b7 ti fi ak dyare", "ht", "0-4", "f", false,
            "Lina Morel",
            "Ti fi a gen 14 mwa. Li gen dyare depi 2 jou, li vomi tout sa l bw\u00e8, je l fon e li pa ka tete ank\u00f2. Manman l di li d\u00f2mi anpil depi maten. Madan Morel rele m sou 509 0000 0000."
        ),
        Sample(
            "EN \u00b7 pregnant, headache", "en", "15-49", "f", true,
            "Nadia Celestin",
            "Woman, 7 months pregnant. Severe headache since this morning and she says her vision is blurry. Her feet are swollen. No bleeding."
        ),
        Sample(
            "EN \u00b7 mild cold", "en", "5-14", "f", false,
            "Eva Noel",
            "Girl, 8 years old, runny nose and mild cough for 2 days, no fever today. Eating and playing normally."
        ),
    )
}
