package org.jallerex.utils.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Starts a drag (copy or move) of the given object within this program. The drop listeners read
 * the dragged object from their own drag source; the transferable only carries it.
 */
public class MyTransferHandler extends TransferHandler {
	private static final DataFlavor FLAVOR = new DataFlavor(Object.class, "Object");
	private Object data;

	public MyTransferHandler(Object data) {
		this.data = data;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{FLAVOR};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return FLAVOR.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return data;
			}
		};
	}
}
