package net.ralvazo.jdc.g3d;

// interface for x3d scene.
public interface IX3DScene {

	/**
	 * Both setters select the target by the name string passed in.
	 */
	void setRotationValues(String name, float[] values);

	void setTranslationValues(String name, float[] values);
	
}
