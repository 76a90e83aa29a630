package com.altatix.fileeffects

import app.handlers.PathHandler
import java.nio.file.Path

/**
 * Accumulates a command line's filesystem effects, and remembers what's known about each
 * path *as of this moment of the run* — written content when known, or "unknown" once it
 * has changed.
 */
public class EffectLog(
    private val facts: PathHandler,
) {
    private val effects = mutableListOf<FileEffect>()
    private val mentioned = linkedSetOf<Path>()

    /** False once the tracker gave up; also cleared when the budget runs out. */
    private var complete = true

    /** Shell commands still allowed before the tracker gives up. */
    @JvmField
    var budget = 200000

    /**
     * The calling command's own view of each touched path, as it evolves: earlier own
     * writes, deletes and moves shadow what [facts] knows.
     */
    private val decisions = hashMapOf<Path, Decided>()

    /** Charges one shell command against the budget; trips the tracker when it runs out. */
    fun consumeBudget(): Boolean {
        // Post-decrement: a budget of 1 allows this call and leaves 0, so the next call fails.
        // Once it is exhausted, every later call fails and leaves [complete] false.
        if (budget-- > 0) return true
        complete = false
        return false
    }

    /** Marks whether the tracker could follow everything. */
    fun setComplete(complete: Boolean) {
        this.complete = complete
    }

    /** Names a path (or pattern) without claiming an effect — e.g. a command's cwd. */
    fun mention(path: Path) {
        mentioned.add(path)
    }

    /**
     * The path's content as the calling command last concluded: its own earlier decision
     * when this run made one, else null below a folder this run removed or moved away, else
     * whatever [facts] knows. `null` when it was unknown or gone.
     */
    fun readText(path: Path): String? =
        when (val decided = decisions[path]) {
            is Decided.Text -> decided.text
            Decided.Absent -> null
            null -> if (generateSequence(path.parent) { it.parent }.any { decisions[it] == Decided.Absent }) null else facts.describe(path)
        }

    /**
     * True when something below [path] was touched by the calling command earlier in this
     * run, or when [facts] reports [path] as affected.
     */
    fun isAffected(path: Path): Boolean =
        decisions.keys.any { it != path && it.startsWith(path) } ||
            facts.accepts(path)

    /**
     * Text(null) means the path changed and its content is unknown. Absent means it is gone.
     * [readText] returns null for both.
     */
    private sealed interface Decided {
        data class Text(
            val text: String?,
        ) : Decided

        data object Absent : Decided
    }

    fun recordWrite(
        path: Path,
        text: String?,
        sure: Boolean,
    ) {
        effects.add(FileEffect.Written(path, text, sure))
        mentioned.add(path)
        // An unsure write leaves the content unknown.
        decisions[path] = Decided.Text(if (sure) text else null)
    }

    fun recordDelete(
        path: Path,
        recursive: Boolean,
        sure: Boolean,
    ) {
        effects.add(FileEffect.Deleted(path, recursive, sure))
        mentioned.add(path)
        if (sure) {
            decisions[path] = Decided.Absent
            // Path.startsWith compares whole name elements, so a sure recursive delete of /a/b
            // also marks /a/b/c absent but leaves /a/bc alone.
            if (recursive) decisions.keys.filter { it.startsWith(path) }.forEach { decisions[it] = Decided.Absent }
        } else {
            // An unsure delete leaves the content unknown.
            decisions[path] = Decided.Text(null)
        }
    }

    fun recordMove(
        from: Path,
        to: Path,
        sure: Boolean,
    ) {
        // Read the source before recording, so the target gets the content as this run last left
        // it, including an earlier own write.
        val text = readText(from)
        effects.add(FileEffect.Moved(from, to, sure))
        mentioned.add(from)
        mentioned.add(to)
        decisions[to] = Decided.Text(if (sure) text else null)
        decisions[from] = if (sure) Decided.Absent else Decided.Text(null)
    }

    fun recordCopy(
        from: Path,
        to: Path,
        sure: Boolean,
    ) {
        val text = readText(from)
        effects.add(FileEffect.Copied(from, to, sure))
        mentioned.add(from)
        mentioned.add(to)
        decisions[to] = Decided.Text(if (sure) text else null)
    }

    /**
     * Copies, so effects recorded later never change a snapshot already taken.
     */
    fun snapshot() = CommandEffects(effects.toList(), mentioned.toSet(), complete)

    companion object
}
