/*
 * Packs values into bytes most significant bit first, keeping the unfinished byte in currentByte
 * and completed bytes in buffer. The typed helpers go through a TypedAdapter whose output calls
 * writeUI8, so multi-byte values join the same bit stream even when it is not byte aligned. flush
 * pads the last byte with zeros and hands every buffered byte to an Output.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.Color;
import java.io.IOException;

import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.math.MathUtils;

public class BitFieldWriter {

	protected ByteBuilder buffer=new ByteBuilder();
	private int bitLength;
	private int currentByte;

	private TypedAdapter typed=new TypedAdapter(new TypedAdapter.Output() {
		
		@Override
		public void write(int value) throws IOException {
			BitFieldWriter.this.writeUI8(value);
		}
	});
	
	public void writeUnsigned(int num,int bits){
		// The mask starts at bit bits-1 and shifts right, so the low bits of num are written high
		// first; for num=5, bits=3 the bits are 1, 0, 1.
		int mask=(1<<bits-1);
		for(int i=0;i<bits;i++,mask>>=1){
			writeBit((num&mask)!=0);
		}
	}
	
	public void writeSigned(int num,int bits){
		// A negative value goes out as the low bits of its two's complement, e.g. -1 with 4 bits
		// gives 1111.
		writeUnsigned(num,bits);
	}

	/**
	 * The integer part is a signed bit field, then 16 fraction bits follow as two bytes, high
	 * first; if ifloor gives 2 for 2.5, frac is 0.5*65536=32768, written as 0x80 then 0x00.
	 */
	public void writeFixed(double num, int bits) throws IOException{
		int itg=MathUtils.ifloor(num);
		writeSigned(itg, bits);
		int frac=(int) ((num-itg)*(1<<16)) &0xffff;
		writeUI8(frac>>8);
		writeUI8(frac&0xff);
	}
	
	public void writeBit(boolean bit){
		// The bit's position in the byte is 7 - bitLength%8, so the first bit written lands in the
		// top bit.
		if(bit) currentByte+=1<<(7-(bitLength%8));
		bitLength++;
		if(bitLength%8==0){
			buffer.appendByte(currentByte);
			currentByte=0;
		}
	}
	
	public void flush(TypedAdapter.Output output) throws IOException{
		flushBits();
		for(int i=0;i<buffer.getLength();i++){
			output.write(buffer.get(i));
		}
	}
	
	public void flushBits(){
		while(bitLength%8!=0) writeBit(false);
	}
	
	public void writeUI8(int num){
		writeUnsigned(num, 8);
	}

	public void writeUI16(int num) throws IOException {
		typed.writeUI16(num);
	}

	public void writeRectangle(Rectangle rect,int width) throws IOException{
		typed.writeRectangle(rect,width);
	}

	public void writeRectangle(Rectangle rect) throws IOException{
		typed.writeRectangle(rect);
	}
	
	public void writeFixed8(float f) throws IOException {
		typed.writeFixed8(f);
	}

	public void writeFixed(double n) throws IOException {
		typed.writeFixed(n);
	}
	
	public void writeColorRgb(Color color) throws IOException {
		typed.writeColorRgb(color);
	}

	public void writeColorRgba(Color color) throws IOException {
		typed.writeColorRgba(color);
	}

	public void append(BitFieldWriter other){
		other.flushBits();
		buffer.append(other.buffer);
	}
	
}
