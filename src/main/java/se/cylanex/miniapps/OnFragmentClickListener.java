/*
 * Callback through which a click is reported with an id and an arbitrary data object.
 */
package se.cylanex.miniapps;

public interface OnFragmentClickListener {
	public void OnFragmentClick(int id, Object data);
}
