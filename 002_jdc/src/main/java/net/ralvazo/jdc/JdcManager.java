/*
 * Derives data and submodel folders from dir settings in the registry, falling back to folders
 * under the application directory.
 */
package net.ralvazo.jdc;

import org.jallerex.windowsUtils.WindowsRegistry;

public class JdcManager {
	private static final JdcInterface jdcif = JdcInterface.getInstance(); 
	private static final WindowsRegistry reg = WindowsRegistry.getInstance();

	public static String getProblemRoot() {
		String data = jdcif.getRegString("settings\\dirs", "Data");
		if (data.length() == 0) {
			data = jdcif.getAppDir() + "/data";
		}
		return data;
	}

	public static String[] getModelRoots() {
		// Always at least one root, so roots[0] exists even when ModelCount is 0 or negative. A
		// ModelCount of 3 gives the built-in submodels folder plus Model1 and Model2.
		int count = Math.max(1, jdcif.getRegInt("settings\\dirs", "ModelCount"));
		String[] roots = new String[count];
		roots[0] = jdcif.getAppDir() + "/submodels";
		for (int i = 1; i < roots.length; i++) {
			roots[i] = jdcif.getRegString("settings\\dirs", "Model" + i);
		}
		return roots;
	}

}
