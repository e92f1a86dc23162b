/*
 * Callback interface that passes a volume bar value to a listener.
 */
package com.dorriro.travelsns.ui;

public interface OnVolumeChangeListener {

    public void onVolumeChange(int volumeBarValue);

}
