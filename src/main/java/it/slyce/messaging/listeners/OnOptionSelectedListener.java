package it.slyce.messaging.listeners;

public interface OnOptionSelectedListener {

    /**
     * Called when user clicks on one of the options menu items
     *
     * @param position the position of the option menu item that was clicked
     *
     * @return a String containing an identifier or title of the selected option
     */
    public String onOptionSelected(int position);
}
