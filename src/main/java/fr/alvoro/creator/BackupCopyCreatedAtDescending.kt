/*
 * Orders backup copies newest first by comparing createdAt in reverse.
 */
package fr.alvoro.creator

internal class BackupCopyCreatedAtDescending : Comparator<BackupCopy> {
    override fun compare(a: BackupCopy, b: BackupCopy): Int =
        compareValues(b.createdAt, a.createdAt)
}
