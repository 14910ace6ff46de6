/*
 * Gives a macro module's id; IMacroService lists these modules by resource id.
 */
package quararix.macro;

public interface IMacroModule {
	String getId();
}
