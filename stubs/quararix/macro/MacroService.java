/*
 * Stand-in for the product's macro service, which is not part of this program. Macros do not
 * exist here, so no resource type has macros of its own and no resource has a macro module.
 */
package quararix.macro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MacroService implements IMacroService {

	public Set<String> getOutlineTypes() {
		return new HashSet<String>();
	}

	public List<? extends IMacroModule> getMacroModulesByResId(String resId) {
		return new ArrayList<IMacroModule>();
	}
}
