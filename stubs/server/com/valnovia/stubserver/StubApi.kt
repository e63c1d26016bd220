// Stand-in for the app's REST server, for tests and local runs: the endpoints, working on the in-memory store.
package com.valnovia.stubserver

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.Period
import java.util.Locale

/** One dispatcher on method + path; answers in the shapes the app reads (see notes/api-spec.md). */
internal object StubApi {
    private val store: JSONObject get() = StubServer.store

    fun route(r: Req): Res {
        val seg = r.path.split('/').filter { it.isNotEmpty() }
        if (seg.firstOrNull() == "uploads") return upload(seg)
        if (seg.firstOrNull() != "api") fail(404, "Not found")
        val parts = seg.drop(1)
        val id = parts.firstOrNull { isNumber(it) }?.toIntOrNull() ?: -1
        val key = parts.joinToString("/") { if (isNumber(it)) "{id}" else it }
        // Edits come as POST with _method=PUT (form field)
        var method = r.method
        if (method == "POST") {
            val m = r.f("_method")?.trim()?.uppercase()
            if (m == "PUT" || m == "PATCH" || m == "DELETE") method = m
        }
        if (method == "PATCH") method = "PUT"
        when ("$method $key") {
            "POST auth/login" -> return login(r)
            "POST auth/forgot-password" -> return forgotPassword(r)
        }
        val me = auth(r)
        return when ("$method $key") {
            "GET configs" -> ok(JSONObject().put("data", StubServer.configs().copy()))
            "GET teachers/groups" -> ok(groups(me))
            "GET teachers/children" -> ok(JSONArray().apply { scopeChildren(r, me).forEach { put(childListJson(it)) } })
            "GET teachers/children/ready" -> ok(readyChildren(r, me))
            "GET teachers/children/{id}" -> ok(childDetails(me, id))
            "GET activity_types" -> ok(JSONArray().apply { rows("activity_types").objects().forEach { put(typeJson(it)) } })
            "GET teachers/activities" -> ok(page(r, inScope("activities", r, me)) { activityJson(it) })
            "POST teachers/activities" -> ok(saveActivity(r, me, null))
            "GET teachers/activities/{id}" -> ok(activityJson(activity(me, id)))
            "PUT teachers/activities/{id}" -> ok(saveActivity(r, me, activity(me, id)))
            "DELETE teachers/activities/{id}" -> { activity(me, id); remove("activities", id); ok(JSONObject()) }
            "GET teachers/absences" -> ok(page(r, inScope("absences", r, me)) { absenceJson(it) })
            "POST teachers/absences" -> ok(addAbsences(r, me))
            "DELETE teachers/absences/{id}" -> { absence(me, id); remove("absences", id); ok(JSONObject()) }
            "GET teachers/tasks" -> ok(page(r, tasks(me)) { taskJson(it) })
            "GET teachers/tasks/{id}" -> ok(taskJson(task(me, id)))
            "POST teachers/tasks/change-status/{id}" -> ok(changeTaskStatus(r, me, id))
            "GET options" -> ok(options(r.q("type")))
            "GET posts" -> ok(page(r, posts()) { postJson(it) })
            "GET posts/{id}" -> ok(postJson(StubServer.record("posts", id) ?: fail(404, "Post not found")))
            "GET events" -> ok(eventsOfMonth(r))
            "GET events/{id}" -> ok(eventJson(StubServer.record("events", id) ?: fail(404, "Event not found")))
            "GET notifications" -> ok(page(r, notifications(me)) { notificationJson(it) })
            "DELETE notifications/{id}" -> { notification(me, id); remove("notifications", id); ok(JSONObject()) }
            "GET profile" -> ok(JSONObject().put("data", profileJson(me)))
            "POST profile/edit" -> ok(editProfile(r, me))
            "POST profile/change-password" -> ok(changePassword(r, me))
            "POST profile/change-image" -> ok(changeImage(r, me))
            else -> fail(404, "No route for ${r.method} ${r.path}")
        }
    }

    // ---- helpers ----

    private fun ok(value: Any): Res = Res.json(200, value)

    private fun isNumber(s: String) = s.isNotEmpty() && s.all { it in '0'..'9' }

    private fun isDate(s: String): Boolean =
        try { LocalDate.parse(s); true } catch (e: Exception) { false }

    private fun rows(name: String): JSONArray = store.optJSONArray(name) ?: JSONArray().also { store.put(name, it) }

    private fun nextId(name: String): Int = (rows(name).objects().maxOfOrNull { it.optInt("id") } ?: 0) + 1

    private fun insert(name: String, record: JSONObject) {
        rows(name).put(record)
    }

    private fun remove(name: String, id: Int) {
        val a = rows(name)
        for (i in a.length() - 1 downTo 0) if (a.optJSONObject(i)?.optInt("id") == id) a.remove(i)
    }

    private fun page(r: Req, items: List<JSONObject>, render: (JSONObject) -> JSONObject): JSONObject {
        val size = StubServer.pageSize.coerceAtLeast(1)
        val page = (r.q("page")?.trim()?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val last = maxOf(1, (items.size + size - 1) / size)
        val slice = items.drop((page - 1) * size).take(size)
        val data = JSONArray()
        slice.forEach { data.put(render(it)) }
        val meta = JSONObject().put("current_page", page).put("last_page", last).put("per_page", size)
            .put("total", items.size)
            .put("from", if (slice.isEmpty()) JSONObject.NULL else (page - 1) * size + 1)
            .put("to", if (slice.isEmpty()) JSONObject.NULL else (page - 1) * size + slice.size)
        return JSONObject().put("data", data).put("meta", meta)
    }

    /** ids from "3,7" (form) */
    private fun idList(text: String?): List<Int> =
        text.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: -1 }

    /** child_id[0]=..&child_id[1]=.. (or child_id=3,7) of the query */
    private fun childFilter(r: Req): Set<Int> =
        r.query.filter { it.first == "child_id" || it.first.startsWith("child_id[") }
            .flatMap { idList(it.second) }.toSet()

    /** from_date / to_date of the query, either may be empty */
    private fun dateRange(r: Req): Pair<String, String> {
        val from = r.q("from_date")?.trim().orEmpty()
        val to = r.q("to_date")?.trim().orEmpty()
        val v = Invalid()
        v.check(from.isEmpty() || isDate(from), "from_date", "The from date is not a valid date (yyyy-MM-dd).")
        v.check(to.isEmpty() || isDate(to), "to_date", "The to date is not a valid date (yyyy-MM-dd).")
        v.throwIfAny()
        return from to to
    }

    private fun inRange(date: String, range: Pair<String, String>) =
        (range.first.isEmpty() || date >= range.first) && (range.second.isEmpty() || date <= range.second)

    private fun flag(text: String?, default: Boolean): Boolean {
        val s = text?.trim().orEmpty()
        return if (s.isEmpty()) default else s == "1" || s.equals("true", true) || s.equals("on", true)
    }

    private val newestFirst = compareByDescending<JSONObject> { it.optString("date") }.thenByDescending { it.optInt("id") }

    // ---- auth ----

    private fun auth(r: Req): JSONObject {
        val token = r.token?.trim().orEmpty()
        val uid = if (token.isEmpty()) 0 else (store.optJSONObject("tokens")?.optInt(token, 0) ?: 0)
        return StubServer.record("users", uid) ?: fail(401, "Unauthenticated.")
    }

    private fun isAdmin(u: JSONObject) = u.optString("type").equals("admin", true)

    private fun userJson(u: JSONObject): JSONObject {
        val o = JSONObject().put("id", u.optInt("id"))
        for (k in listOf("type", "name", "username", "email", "mobile", "language", "image", "last_ip",
                "last_logged_in_at", "push_token", "created_at", "job_title")) o.put(k, u.optString(k, ""))
        return o
    }

    private fun login(r: Req): Res {
        val login = r.f("username")?.trim().orEmpty()
        val password = r.f("password").orEmpty()
        val v = Invalid()
        v.check(login.isNotEmpty(), "username", "The username field is required.")
        v.check(password.isNotEmpty(), "password", "The password field is required.")
        v.throwIfAny()
        val u = StubServer.user(login)?.takeIf { it.optString("password") == password }
            ?: fail(422, "Invalid username or password") // 401 means a dead token: the app logs out
        val answer = JSONObject()
            .put("token", StubServer.tokenFor(u.optInt("id")))
            .put("tenant", StubServer.tenant)
            .put("mobile_version", StubServer.mobileVersion)
            .put("data", userJson(u))
        u.put("last_logged_in_at", StubServer.now()).put("last_ip", "127.0.0.1")
        r.f("push_token")?.let { u.put("push_token", it) }
        return ok(answer)
    }

    private fun forgotPassword(r: Req): Res {
        val email = r.f("email")?.trim().orEmpty()
        if (email.isEmpty()) invalid("email", "The email field is required.")
        val u = StubServer.user(email) ?: invalid("email", "We can't find a user with that e-mail address.")
        rows("password_resets").put(JSONObject().put("email", u.optString("email")).put("created_at", StubServer.now()))
        return ok(JSONObject().put("message", "We have e-mailed your password reset link."))
    }

    // ---- groups and children ----

    private fun myGroups(me: JSONObject): List<JSONObject> = rows("groups").objects()
        .filter { isAdmin(me) || it.optJSONArray("teacher_ids").ints().contains(me.optInt("id")) }

    private fun childrenOf(groupId: Int) = rows("children").objects().filter { it.optInt("group_id") == groupId }

    private fun myChild(me: JSONObject, id: Int): JSONObject? {
        val c = StubServer.record("children", id) ?: return null
        return if (myGroups(me).any { it.optInt("id") == c.optInt("group_id") }) c else null
    }

    /** The children of the class named by group_id (one of mine), or of all my classes when there is none. */
    private fun scopeChildren(r: Req, me: JSONObject): List<JSONObject> {
        val mine = myGroups(me)
        val gid = r.q("group_id")?.trim().orEmpty()
        if (gid.isEmpty()) {
            val ids = mine.map { it.optInt("id") }.toSet()
            return rows("children").objects().filter { it.optInt("group_id") in ids }
        }
        val g = gid.toIntOrNull()?.let { StubServer.record("groups", it) } ?: fail(404, "Class not found")
        if (mine.none { it.optInt("id") == g.optInt("id") }) fail(403, "This class is not one of yours.")
        return childrenOf(g.optInt("id"))
    }

    private fun groups(me: JSONObject) = JSONArray().apply {
        for (g in myGroups(me)) put(JSONObject().put("id", g.optInt("id"))
            .put("attributes", JSONObject().put("title", g.optString("title")).put("image", g.optString("image")))
            .put("relationships", JSONObject().put("total_childs", childrenOf(g.optInt("id")).size)))
    }

    private fun childName(c: JSONObject) = "${c.optString("first_name")} ${c.optString("last_name")}".trim()

    private fun groupTitle(id: Int) = StubServer.record("groups", id)?.optString("title") ?: ""

    /** the flat child of list items: id, name, image, gender */
    private fun childFlat(c: JSONObject) = JSONObject().put("id", c.optInt("id")).put("name", childName(c))
        .put("image", c.optString("image")).put("gender", c.optString("gender"))

    private fun childRef(id: Int) = StubServer.record("children", id)?.let { childFlat(it) }
        ?: JSONObject().put("id", id).put("name", "").put("image", "").put("gender", "")

    /** the union of the three shapes the app reads from /teachers/children */
    private fun childListJson(c: JSONObject): JSONObject {
        val name = childName(c)
        val gid = c.optInt("group_id")
        return childFlat(c)
            .put("image_url", c.optString("image"))
            .put("date_of_birth", c.optString("birth_date"))
            .put("expected_enrollment_date", c.optString("expected_enrollment_date"))
            .put("actual_enrollment_date", c.optString("start_date"))
            .put("user", JSONObject().put("full_name", name))
            .put("group", JSONObject().put("id", gid).put("name", groupTitle(gid)))
            .put("attributes", JSONObject().put("name", name).put("first_name", c.optString("first_name"))
                .put("last_name", c.optString("last_name")).put("image", c.optString("image"))
                .put("gender", c.optString("gender")))
    }

    /** children of the class with no absence on the date (today by default) */
    private fun readyChildren(r: Req, me: JSONObject): JSONArray {
        val date = r.q("date")?.trim().orEmpty().ifEmpty { StubServer.today().toString() }
        if (!isDate(date)) invalid("date", "The date is not a valid date (yyyy-MM-dd).")
        val absent = rows("absences").objects().filter { it.optString("date") == date }.map { it.optInt("child_id") }.toSet()
        return JSONArray().apply { scopeChildren(r, me).filter { it.optInt("id") !in absent }.forEach { put(childFlat(it)) } }
    }

    private val parentKeys = listOf("name", "image", "gender", "birth_date", "nationality", "national_id",
        "place_of_birth", "mobile", "phone", "email", "job_title", "employer_name", "blood_type", "relation")

    private fun childDetails(me: JSONObject, id: Int): JSONObject {
        val c = myChild(me, id) ?: fail(404, "Child not found")
        val age = try { Period.between(LocalDate.parse(c.optString("birth_date")), StubServer.today()).years.toString() }
                  catch (e: Exception) { "" }
        val attrs = JSONObject().put("first_name", c.optString("first_name")).put("last_name", c.optString("last_name"))
            .put("name", childName(c)).put("age", age)
        for (k in listOf("image", "gender", "birth_date", "nationality", "national_id", "place_of_birth", "languages_spoken",
                "id_number", "start_date", "end_date", "blood_type")) attrs.put(k, c.optString(k, ""))
        val parents = JSONArray()
        for (p in c.optJSONArray("parent_ids").ints().mapNotNull { StubServer.record("parents", it) }) {
            val pa = JSONObject()
            for (k in parentKeys) pa.put(k, p.optString(k, ""))
            parents.put(JSONObject().put("id", p.optInt("id")).put("attributes", pa))
        }
        val gid = c.optInt("group_id")
        return JSONObject().put("id", c.optInt("id")).put("attributes", attrs).put("relationships", JSONObject()
            .put("group", JSONObject().put("id", gid).put("attributes", JSONObject().put("title", groupTitle(gid))))
            .put("parents", parents))
    }

    // ---- activities ----

    private fun typeJson(t: JSONObject) = JSONObject().put("id", t.optInt("id"))
        .put("attributes", JSONObject().put("title", t.optString("title")).put("image", t.optString("image")))
        .put("fields", JSONArray((t.optJSONArray("fields") ?: JSONArray()).toString()))

    /** Activities or absences of the children in scope, by the request's child and date filters, newest first. */
    private fun inScope(collection: String, r: Req, me: JSONObject): List<JSONObject> {
        val kids = scopeChildren(r, me).map { it.optInt("id") }.toSet()
        val only = childFilter(r)
        val range = dateRange(r)
        return rows(collection).objects().filter {
            val c = it.optInt("child_id")
            c in kids && (only.isEmpty() || c in only) && inRange(it.optString("date"), range)
        }.sortedWith(newestFirst)
    }

    private fun activity(me: JSONObject, id: Int): JSONObject =
        StubServer.record("activities", id)?.takeIf { myChild(me, it.optInt("child_id")) != null }
            ?: fail(404, "Activity not found")

    private fun activityJson(a: JSONObject): JSONObject {
        val t = StubServer.record("activity_types", a.optInt("type_id"))
        val attrs = JSONObject()
            .put("date", a.optString("date")).put("time", a.optString("time")).put("notes", a.optString("notes"))
            .put("summary", summary(a, t)).put("image", a.optString("image"))
            .put("parent_visible", a.optBoolean("parent_visible", true))
            .put("other", a.optJSONObject("other")?.copy() ?: JSONObject())
            .put("created_at", a.optString("created_at"))
        val type = if (t != null) typeJson(t) else JSONObject().put("id", a.optInt("type_id"))
        return JSONObject().put("id", a.optInt("id")).put("attributes", attrs)
            .put("relationships", JSONObject().put("type", type).put("child", childRef(a.optInt("child_id"))))
    }

    /** the stored summary, else "Label: value; ..." from the custom field values */
    private fun summary(a: JSONObject, t: JSONObject?): String {
        val stored = a.optString("summary", "")
        if (stored.isNotEmpty()) return stored
        val other = a.optJSONObject("other") ?: return ""
        return t?.optJSONArray("fields").objects().mapNotNull { f ->
            val v = other.opt(f.optString("name"))
            val text = when (v) {
                null, JSONObject.NULL -> ""
                is JSONObject -> v.optString("value")
                is JSONArray -> v.objects().joinToString(", ") { it.optString("value") }
                else -> v.toString()
            }
            if (text.isEmpty()) null else "${f.optString("label")}: $text"
        }.joinToString("; ")
    }

    /** The posted custom field values, stored the way the edit form reads them back (attributes.other). */
    private fun fieldValues(r: Req, type: JSONObject, v: Invalid): JSONObject {
        val other = JSONObject()
        for (f in type.optJSONArray("fields").objects()) {
            val name = f.optString("name")
            if (name.isEmpty()) continue
            val label = f.optString("label").ifEmpty { name }
            val raw = r.f(name)?.trim().orEmpty()
            if (raw.isEmpty()) {
                if (f.optBoolean("required", false)) v.add(name, "The $label field is required.")
                continue
            }
            val options = f.optJSONArray("options").objects()
            fun option(id: String) = options.firstOrNull { it.optInt("id").toString() == id }
            fun choice(o: JSONObject) = JSONObject().put("id", o.optInt("id"))
                .put("value", o.optJSONObject("attributes")?.optString("title") ?: "")
            when (f.optString("type")) {
                "select" -> {
                    val o = option(raw)
                    if (o == null) v.add(name, "The selected $label is invalid.") else other.put(name, choice(o))
                }
                "multiselect" -> {
                    val picked = JSONArray()
                    for (id in raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                        val o = option(id)
                        if (o == null) v.add(name, "The selected $label is invalid.") else picked.put(choice(o))
                    }
                    other.put(name, picked)
                }
                "number" -> if (raw.toDoubleOrNull() == null) v.add(name, "The $label must be a number.") else other.put(name, raw)
                else -> other.put(name, raw)
            }
        }
        return other
    }

    /** create (one activity per picked child) or edit (existing != null; activity_type_id is ignored) */
    private fun saveActivity(r: Req, me: JSONObject, existing: JSONObject?): JSONObject {
        val v = Invalid()
        val type = if (existing != null) StubServer.record("activity_types", existing.optInt("type_id"))
                   else r.f("activity_type_id")?.trim()?.toIntOrNull()?.let { StubServer.record("activity_types", it) }
        if (existing == null) v.check(type != null, "activity_type_id", "The selected activity type is invalid.")
        val childIds = idList(r.f("child_id"))
        if (existing == null || childIds.isNotEmpty()) {
            v.check(childIds.isNotEmpty(), "child_id", "Pick at least one child.")
            v.check(childIds.all { myChild(me, it) != null }, "child_id", "The selected child is invalid.")
        }
        val date = r.f("date")?.trim().orEmpty()
        v.check(date.isNotEmpty(), "date", "The date field is required.")
        v.check(date.isEmpty() || isDate(date), "date", "The date is not a valid date (yyyy-MM-dd).")
        val other = if (type != null) fieldValues(r, type, v) else JSONObject()
        v.throwIfAny()
        // the file part "image" (the text part of the same name is ignored)
        val image = r.files["image"]?.takeIf { it.bytes.isNotEmpty() }?.let { StubServer.keep(it) }
        val time = r.f("time")?.trim().orEmpty()
        val notes = r.f("notes").orEmpty()
        if (existing != null) {
            existing.put("date", date).put("time", time).put("notes", notes)
                .put("parent_visible", flag(r.f("parent_visible"), existing.optBoolean("parent_visible", true)))
                .put("other", other).put("updated_at", StubServer.now())
            if (childIds.isNotEmpty()) existing.put("child_id", childIds[0])
            if (image != null) existing.put("image", image)
            return JSONObject().put("message", "Activity updated.").put("data", activityJson(existing))
        }
        val created = JSONArray()
        for (childId in childIds) {
            val a = JSONObject().put("id", nextId("activities")).put("type_id", type!!.optInt("id")).put("child_id", childId)
                .put("date", date).put("time", time).put("notes", notes).put("summary", "").put("image", image ?: "")
                .put("parent_visible", flag(r.f("parent_visible"), true)).put("other", other.copy())
                .put("created_by", me.optInt("id")).put("created_at", StubServer.now())
            insert("activities", a)
            created.put(activityJson(a))
        }
        return JSONObject().put("message", "Activity created.").put("data", created)
    }

    // ---- absences ----

    private fun absence(me: JSONObject, id: Int): JSONObject =
        StubServer.record("absences", id)?.takeIf { myChild(me, it.optInt("child_id")) != null }
            ?: fail(404, "Absence not found")

    private fun absenceJson(a: JSONObject) = JSONObject().put("id", a.optInt("id"))
        .put("attributes", JSONObject().put("date", a.optString("date")).put("comment", a.optString("comment")))
        .put("relationships", JSONObject().put("child", childRef(a.optInt("child_id"))))

    private fun addAbsences(r: Req, me: JSONObject): JSONObject {
        val v = Invalid()
        val ids = idList(r.f("child_id"))
        v.check(ids.isNotEmpty(), "child_id", "Pick at least one child.")
        v.check(ids.all { myChild(me, it) != null }, "child_id", "The selected child is invalid.")
        val date = r.f("date")?.trim().orEmpty()
        v.check(isDate(date), "date", if (date.isEmpty()) "The date field is required." else "The date is not a valid date (yyyy-MM-dd).")
        v.throwIfAny()
        val already = ids.filter { id -> rows("absences").objects().any { it.optInt("child_id") == id && it.optString("date") == date } }
        if (already.isNotEmpty())
            invalid("child_id", already.joinToString { childName(StubServer.record("children", it)!!) } + " already marked absent on $date.")
        val created = JSONArray()
        for (childId in ids.distinct()) {
            val a = JSONObject().put("id", nextId("absences")).put("child_id", childId).put("date", date)
                .put("comment", r.f("comment").orEmpty()).put("created_by", me.optInt("id")).put("created_at", StubServer.now())
            insert("absences", a)
            created.put(absenceJson(a))
        }
        return JSONObject().put("message", "Absence saved.").put("data", created)
    }

    // ---- tasks and options ----

    private fun tasks(me: JSONObject): List<JSONObject> = rows("tasks").objects()
        .filter { isAdmin(me) || it.optInt("assignee_id") == me.optInt("id") }
        .sortedWith(compareBy<JSONObject> { it.optString("due_date") }.thenBy { it.optInt("id") })

    private fun task(me: JSONObject, id: Int): JSONObject =
        tasks(me).firstOrNull { it.optInt("id") == id } ?: fail(404, "Task not found")

    private fun optionJson(o: JSONObject) = JSONObject().put("id", o.optInt("id"))
        .put("attributes", JSONObject().put("title", o.optString("title")).put("type", o.optString("type")))

    private fun optionRef(id: Int) = StubServer.record("options", id)?.let { optionJson(it) }
        ?: JSONObject().put("id", id).put("attributes", JSONObject().put("title", ""))

    private fun options(type: String?) = JSONArray().apply {
        rows("options").objects().filter { type.isNullOrEmpty() || it.optString("type") == type }.forEach { put(optionJson(it)) }
    }

    private fun taskJson(t: JSONObject) = JSONObject().put("id", t.optInt("id"))
        .put("attributes", JSONObject().put("subject", t.optString("subject")).put("due_date", t.optString("due_date"))
            .put("description", t.optString("description")))
        .put("relationships", JSONObject().put("status", optionRef(t.optInt("status_id")))
            .put("type", optionRef(t.optInt("type_id"))).put("priority", optionRef(t.optInt("priority_id"))))

    private fun changeTaskStatus(r: Req, me: JSONObject, id: Int): JSONObject {
        val t = task(me, id)
        val statusId = r.f("status")?.trim()?.toIntOrNull()
        val status = rows("options").objects().firstOrNull { it.optInt("id") == statusId && it.optString("type") == "task_status" }
            ?: invalid("status", "The selected status is invalid.")
        t.put("status_id", status.optInt("id")).put("updated_at", StubServer.now())
        return JSONObject().put("message", "Status updated.").put("data", taskJson(t))
    }

    // ---- posts, events, notifications ----

    private fun posts(): List<JSONObject> = rows("posts").objects()
        .sortedWith(compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.optInt("id") })

    private fun postJson(p: JSONObject) = JSONObject().put("id", p.optInt("id"))
        .put("attributes", JSONObject().put("title", p.optString("title")).put("content", p.optString("content"))
            .put("image", p.optString("image")).put("created_at", p.optString("created_at")))

    /** {"data": {"yyyy-MM-dd": [event, ...]}} for month (1-12) and year, today's month by default */
    private fun eventsOfMonth(r: Req): JSONObject {
        val today = StubServer.today()
        val month = r.q("month")?.trim()?.toIntOrNull() ?: today.monthValue
        val year = r.q("year")?.trim()?.toIntOrNull() ?: today.year
        if (month !in 1..12) invalid("month", "The month must be between 1 and 12.")
        val prefix = "%04d-%02d-".format(Locale.ROOT, year, month)
        val days = JSONObject()
        rows("events").objects().filter { it.optString("date").startsWith(prefix) }
            .sortedWith(compareBy<JSONObject> { it.optString("date") }.thenBy { it.optString("time") }.thenBy { it.optInt("id") })
            .forEach { e ->
                val day = e.optString("date")
                (days.optJSONArray(day) ?: JSONArray().also { days.put(day, it) }).put(JSONObject()
                    .put("id", e.optInt("id")).put("title", e.optString("title")).put("content", e.optString("content"))
                    .put("image", e.optString("image")).put("date", day).put("time", e.optString("time")))
            }
        return JSONObject().put("data", days)
    }

    private fun eventJson(e: JSONObject) = JSONObject().put("id", e.optInt("id"))
        .put("attributes", JSONObject().put("title", e.optString("title")).put("content", e.optString("content"))
            .put("image", e.optString("image")).put("date", e.optString("date")).put("time", e.optString("time")))

    private fun notifications(me: JSONObject): List<JSONObject> = rows("notifications").objects()
        .filter { it.optInt("user_id") == me.optInt("id") }
        .sortedWith(compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.optInt("id") })

    private fun notification(me: JSONObject, id: Int): JSONObject =
        notifications(me).firstOrNull { it.optInt("id") == id } ?: fail(404, "Notification not found")

    private fun notificationJson(n: JSONObject) = JSONObject().put("id", n.optInt("id"))
        .put("attributes", JSONObject().put("title", n.optString("title")).put("content", n.optString("content"))
            .put("created_at", n.optString("created_at")).put("type", n.optString("type"))
            .put("entity_id", n.optInt("entity_id")).put("read", n.optBoolean("read", false)))

    // ---- profile ----

    private val email = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val mobile = Regex("^[0-9+()\\- ]{3,20}$")

    private fun profileJson(u: JSONObject) = JSONObject().put("id", u.optInt("id"))
        .put("name", u.optString("name")).put("email", u.optString("email")).put("username", u.optString("username"))
        .put("mobile", u.optString("mobile")).put("image", u.optString("image")).put("type", u.optString("type"))
        .put("job_title", u.optString("job_title")).put("language", u.optString("language"))

    private fun editProfile(r: Req, me: JSONObject): JSONObject {
        val fields = listOf("name", "email", "mobile", "username").associateWith { r.f(it)?.trim().orEmpty() }
        val v = Invalid()
        for ((k, value) in fields) v.check(value.isNotEmpty(), k, "The $k field is required.")
        val mail = fields.getValue("email")
        val user = fields.getValue("username")
        v.check(mail.isEmpty() || email.matches(mail), "email", "The email must be a valid email address.")
        v.check(fields.getValue("mobile").let { it.isEmpty() || mobile.matches(it) }, "mobile", "The mobile number is not valid.")
        val others = rows("users").objects().filter { it.optInt("id") != me.optInt("id") }
        v.check(others.none { it.optString("email").equals(mail, true) }, "email", "The email has already been taken.")
        v.check(others.none { it.optString("username").equals(user, true) }, "username", "The username has already been taken.")
        v.throwIfAny()
        for ((k, value) in fields) me.put(k, value)
        return JSONObject().put("message", "Profile updated.").put("data", profileJson(me))
    }

    private fun changePassword(r: Req, me: JSONObject): JSONObject {
        val old = r.f("old_password").orEmpty()
        val password = r.f("password").orEmpty()
        val confirmation = r.f("password_confirmation").orEmpty()
        val v = Invalid()
        v.check(old.isNotEmpty(), "old_password", "The old password field is required.")
        v.check(old.isEmpty() || old == me.optString("password"), "old_password", "The old password is incorrect.")
        v.check(password.isNotEmpty(), "password", "The password field is required.")
        v.check(password.isEmpty() || password.length >= 6, "password", "The password must be at least 6 characters.")
        v.check(password == confirmation, "password", "The password confirmation does not match.")
        v.throwIfAny()
        me.put("password", password)
        return JSONObject().put("message", "Password changed.")
    }

    private fun changeImage(r: Req, me: JSONObject): JSONObject {
        val file = r.files["image"]?.takeIf { it.bytes.isNotEmpty() } ?: invalid("image", "Choose an image to upload.")
        me.put("image", StubServer.keep(file))
        return JSONObject().put("message", "Profile picture updated.").put("data", profileJson(me))
    }

    // ---- files ----

    /** GET /uploads/<tenant>/small|large/<file>: the same bytes for both sizes, no token needed */
    private fun upload(seg: List<String>): Res {
        if (seg.size < 4 || seg[1] != StubServer.tenant || (seg[2] != "small" && seg[2] != "large")) fail(404, "File not found")
        val file = StubServer.uploads[seg.drop(3).joinToString("/")] ?: fail(404, "File not found")
        return Res(200, file.bytes, file.contentType)
    }
}
