package DalmeTix.Emulators;

/**
 * Надёжный диск
 */
public final class GoodDiskBehavior extends BehaviorBase { }
