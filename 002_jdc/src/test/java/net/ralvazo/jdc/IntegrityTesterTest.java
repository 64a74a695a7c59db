/*
 * Runs IntegrityTester with stdout and stderr sent to byte buffers, then puts both streams back
 * and deletes the extra library it wrote into the model root. The checks look for a syntax error
 * in pump.prb, a pin mismatch between a symbol and its submodel, and the duplicate-submodel
 * report.
 */
package net.ralvazo.jdc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The integrity checks as their own main prints them, over the test's roots and a symbol
 * library whose symbol doesn't match the interface of its submodel.
 */
public class IntegrityTesterTest {
	@Test(timeout = 60000)
	public void checksArePrinted() throws Exception {
		TestModels.get();
		File library = new File(TestModels.getModelRoot(), "check.lbr");
		// Symbol MOT of type @motor has pins A and C. Compared with the submodel's interface A and
		// B, pole B shows only in the submodel and pole C only in the symbol.
		TestModels.write(library, "symbol MOT\ntype @motor\npin 0 10 5 10 A\npin 20 10 15 10 C\n");
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true, "UTF-8"));
			System.setErr(new PrintStream(err, true, "UTF-8"));
			new IntegrityTester(null).run();
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
			// The library is deleted in the finally block so later tests on the same model root
			// don't see it.
			library.delete();
		}
		String printed = out.toString("UTF-8"), errors = err.toString("UTF-8");
		// The whole output is the assertion message, so a failure shows everything that was
		// printed.
		assertTrue(errors, errors.contains("Syntax errors in " + new File(TestModels.getProblemRoot(), "pump.prb")));
		assertTrue(errors, errors.contains("Symbol check/MOT vs submodel MOTOR.mod: pole B found in submodel interface"));
		assertTrue(errors, errors.contains("Symbol check/MOT vs submodel MOTOR.mod: pole C found in symbol interface"));
		assertTrue(printed, printed.contains("No duplicate submodels found"));
	}
}
