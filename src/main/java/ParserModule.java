/**
 * Has no state and no members: Main.saveSettings/loadSettings and LoadingScreen (after the records
 * are wiped) only ever construct it.
 */
public final class ParserModule {
}
