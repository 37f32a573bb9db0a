package zalsaTix.bytecodes;

/**
 * Names the build in zalsaTixVersion.CompiledVersion.
 */
public final class BuildTag {
}
