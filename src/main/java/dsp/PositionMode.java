/*
 * Enumerates the position modes, each tied to a string label. fromLabel finds the constant whose
 * label equals the given string by a linear scan, and throws IllegalArgumentException for an
 * unknown or null label.
 */
package dsp;

public enum PositionMode {
 PM_FREE						("positionmode_free")
,PM_WARN_MSERIES_COMPARABILITY	("positionmode_warn_measurement_series_comparability")
,PM_RECIPE_PROPOSAL				("positionmode_recipe_proposal")
,PM_RECIPE_FIX					("positionmode_recipe_fix")
,PM_FORCE_MOVE        			("positionmode_force_move")
,PM_ASK_SYMMETRY_FORCE_MOVE		("positionmode_ask_symmetry_force_move")
,PM_FINAL         				("positionmode_final")
;
	String label;
	PositionMode(String label) {
		this.label=label;
	}
static PositionMode fromLabel(String _s){ 
	Object[] pos = values();
	for(int i=0; i<pos.length; i++)
	{
		if(
				((PositionMode) pos[i]).label.equals(_s)
				){
			return (PositionMode) pos[i];
		}}
	throw new IllegalArgumentException("24654 _s=" +_s);
	
}
}
