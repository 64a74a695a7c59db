/*
 * Groups connectors whose bounding rectangles overlap, directly or through a chain of overlaps. It
 * then traces one outline per group with EnvelopeCalculatorTight and gathers all outlines into one
 * CompoundShape. findIntersections builds a symmetric overlap matrix, closes it transitively, and
 * reads the groups off its rows. An empty input yields an empty CompoundShape.
 */
package org.jallerex.richDoc.io.export.swf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.CompoundShape;

public class EnvelopeCalculator {

	private CanonicalConnector[] input;

	public EnvelopeCalculator(CanonicalConnector[] input) {
		super();
		this.input = input;
	}

	public CompoundShape calculate(){
		return findIntersections();
	}

	private CompoundShape findIntersections() {
		// matrix[i][j] is true when connectors i and j overlap or are linked; the diagonal puts
		// each connector in a group with itself.
		boolean[][] matrix=new boolean[input.length][input.length];
		for(int i=0;i<input.length;i++){
			matrix[i][i]=true;
		}
		for(int i=1;i<input.length;i++){
			matrix[i][i]=true;
			for(int j=0;j<i;j++){
				if(input[i].getBoundingRect(false).intersects(input[j].getBoundingRect(false))){
					matrix[j][i]=matrix[i][j]=true;
				}
			}
		}
		
		// transative check
		calculateReflexiveClosure(matrix);
		
		HashSet<Integer> used=new HashSet<Integer>();
		ArrayList<ArrayList<CanonicalConnector>> domains=new ArrayList<ArrayList<CanonicalConnector>>();
		// Each ungrouped connector starts a group, together with every later connector that a chain
		// of overlapping rectangles links to it.
		for(int i=0;i<input.length;i++){
			if(! used.contains(i)){
				used.add(i);
				ArrayList<CanonicalConnector> domain=new ArrayList<CanonicalConnector>();
				domain.add(input[i]);
				domains.add(domain);
				// After the closure, row i already holds every member of i's group. Because i is
				// the lowest ungrouped index, one scan of later indices finds the whole group.
				for(int j=i+1;j<input.length;j++){
					if(matrix[i][j]){
						domain.add(input[j]);
						used.add(j);
					}
				}
			}
		}
		
		// special case, each shape has it's own boundary
		CompoundShape shape=new CompoundShape();
		for(ArrayList<CanonicalConnector> domain:domains){
			CanonicalConnector[] envelope=new EnvelopeCalculatorTight(domain.toArray(new CanonicalConnector[domain.size()])).calculate();
			shape.addAll(Arrays.asList(envelope));
		}
		
		
		return shape;
	}

	/**
	 * Repeats full passes until a pass adds no pair: when i and j are both linked to some k, they
	 * are linked too, in both halves. E.g. if A overlaps B and B overlaps C but not A, the first
	 * pass links A and C.
	 */
	private void calculateReflexiveClosure(boolean[][] matrix) {
		
		boolean change;
		do{
			change=false;
			for(int i=1;i<matrix.length;i++){
				for(int j=0;j<i;j++){
					if(! matrix[i][j]){
						// (a,c) && (c,b)--> (a,b)
						for(int k=0;k<matrix.length;k++){
							if(matrix[i][k]&&matrix[k][j]){
								matrix[i][j]=matrix[j][i]=true;
								change=true;
							}
						}
					}
				}
			}
		}while(change);
	}
	
}
