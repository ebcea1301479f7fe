/*
 * Holds the layer editor's base sizes and hands each one out through
 * DensityAdaptor.getDensityIndependentValue, so callers get the converted value rather than the
 * constant itself. The bases are 50 for the control panel height, 320 by 106 for a layer row and
 * 100 by 100 for a layer preview.
 */
package com.cyvatro.sketchbookink.layereditor;

public class LayerEditorConfig {
	private static int LAYER_ELEMENT_WIDTH = 320;
	public static int getLayerControlHeight() {
		return DensityAdaptor.getDensityIndependentValue(50);
	}
	
	private static int LAYER_ELEMENT_HEIGHT = 106;
	
	public static int getLayerElementHeight() {
		return DensityAdaptor.getDensityIndependentValue(LAYER_ELEMENT_HEIGHT);
	}
	
	public static int getLayerElementWidth() {
		return DensityAdaptor.getDensityIndependentValue(LAYER_ELEMENT_WIDTH);
	}
	
    private static int LAYER_PREVIEW_WIDTH = 100;
	public static int getPreviewWidgetWidth() {
		return DensityAdaptor.getDensityIndependentValue(LAYER_PREVIEW_WIDTH);
	}
	
    private static int LAYER_PREVIEW_HEIGHT = 100;
	public static int getPreviewWidgetHeight() {
		return DensityAdaptor.getDensityIndependentValue(LAYER_PREVIEW_HEIGHT);
	}
}
