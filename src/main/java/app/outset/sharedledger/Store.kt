/*
 * Keeps groups, friends and a currency code as Gson JSON in the activity's private preferences.
 * Both list reads first call purgeMockData, which wipes the preferences once. They then drop any
 * entry whose id is in mockIds. Reads fall back to a default instead of throwing. save writes all
 * three keys in one edit, and clear erases everything, including the purge flag.
 */
package app.outset.sharedledger

import android.content.Context
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object Store {
    /**
     * Set in the same edit that clears, and SharedPreferences applies the clear before the puts,
     * so the flag survives. Store.clear removes it again, so the next read repeats the wipe.
     */
    private const val CLEAN_SLATE_KEY = "fairshare.real_prod_v1"
    private val gson = Gson()
    private val groupType = object : TypeToken<List<GroupData>>() {}.type
    private val peopleType = object : TypeToken<List<Person>>() {}.type
    /**
     * Filtered out of every read and save. For groups read back, members with these ids are also
     * removed.
     */
    private val mockIds = setOf("maya", "jules", "felix", "alex", "north-shore", "maple-flat", "demo_user")

    // Clears all stored preferences once, the first time this runs, then marks it done.
    fun purgeMockData(activity: MainActivity) {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        if (!prefs.getBoolean(CLEAN_SLATE_KEY, false)) {
            prefs.edit().clear().putBoolean(CLEAN_SLATE_KEY, true).apply()
        }
    }

    /**
     * A missing key, a null parse or any exception gives an empty list.
     */
    fun groups(activity: MainActivity): List<GroupData> =
        runCatching {
            purgeMockData(activity)
            activity.getPreferences(Context.MODE_PRIVATE).getString("groups", null)?.let { json ->
                (gson.fromJson<List<GroupData>>(json, groupType) ?: emptyList())
                    .filter { it.id !in mockIds }
                    .map { group -> group.copy(people = group.people.filter { p: Person -> p.id !in mockIds }) }
            }.orEmpty()
        }.getOrElse { emptyList() }

    fun friends(activity: MainActivity, currentPerson: Person): List<Person> =
        runCatching {
            purgeMockData(activity)
            var list = activity.getPreferences(Context.MODE_PRIVATE).getString("friends", null)?.let { json ->
                (gson.fromJson<List<Person>>(json, peopleType) ?: emptyList())
                    .filter { it.id !in mockIds }
            }.orEmpty()
            // If the current person is missing they are put first, so stored [a, b] with current c
            // gives [c, a, b]. On any failure the result is just [c].
            if (list.none { it.id == currentPerson.id }) {
                list = (listOf(currentPerson) + list).distinctBy { it.id }
            }
            list
        }.getOrElse { listOf(currentPerson) }

    /**
     * The people inside each saved group are not filtered here. Only reads strip them.
     */
    fun save(activity: MainActivity, groups: List<GroupData>, friends: List<Person>, currency: String) {
        val cleanGroups = groups.filter { it.id !in mockIds }
        val cleanFriends = friends.filter { it.id !in mockIds }
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putString("groups", gson.toJson(cleanGroups))
            .putString("friends", gson.toJson(cleanFriends))
            .putString("currency", currency)
            .apply()
    }

    /**
     * Falls back to "INR" when no currency has been stored.
     */
    fun currency(activity: MainActivity): String =
        activity.getPreferences(Context.MODE_PRIVATE).getString("currency", "INR") ?: "INR"

    fun saveCurrency(activity: MainActivity, currency: String) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("currency", currency).apply()
    }

    fun clear(activity: MainActivity) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().apply()
    }
}
