package quararix.macro;

import java.util.List;
import java.util.Set;

public interface IMacroService {
	/**
	 * The resource types whose macros are indexed as their own documents.
	 */
	Set<String> getOutlineTypes();

	List<? extends IMacroModule> getMacroModulesByResId(String resId);
}
