/*
 * Stand-in for the Windows-only windowsWia library (WIA scanners), built for Linux against the
 * JDK's jni.h. It offers one stand-in scanner. acquireImage "scans" a test page and writes it to
 * the file as an uncompressed BMP of the extent, origin, resolution and depth (24, 8 or 1 bits)
 * that the DeviceParameters ask for. Pixel (X, Y) of the page, counted from its top left corner,
 * is red X, green Y, blue 255 - X (modulo 256) at 24 bits, gray X + Y at 8 bits, and a
 * checkerboard of 8 pixel squares at 1 bit.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jobjectArray JNICALL Java_org_jallerex_windowsWia_WindowsWiaInterface_enumerateDevices(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->FindClass(env, "org/jallerex/windowsWia/WiaDevice");
	jobject device = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->SetObjectField(env, device, (*env)->GetFieldID(env, cls, "id", "Ljava/lang/String;"), (*env)->NewStringUTF(env, "0"));
	(*env)->SetObjectField(env, device, (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"), (*env)->NewStringUTF(env, "Stand-in scanner"));
	/* the device kind (1, a scanner) is kept in the high word */
	(*env)->SetIntField(env, device, (*env)->GetFieldID(env, cls, "type", "I"), 0x10000);
	return (*env)->NewObjectArray(env, 1, cls, device);
}

/* The integer parameter of that name, or def when it is not set. */
static int parameter(JNIEnv *env, jobject parameters, const char *name, int def)
{
	jclass cls = (*env)->GetObjectClass(env, parameters);
	jmethodID getValue = (*env)->GetMethodID(env, cls, "getValue", "(Ljava/lang/String;)Ljava/lang/Object;");
	jobject value = (*env)->CallObjectMethod(env, parameters, getValue, (*env)->NewStringUTF(env, name));
	if (value == NULL)
		return def;
	jclass number = (*env)->FindClass(env, "java/lang/Number");
	return (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, number, "intValue", "()I"));
}

static void put16(FILE *out, int v)
{
	fputc(v & 0xff, out);
	fputc((v >> 8) & 0xff, out);
}

static void put32(FILE *out, int v)
{
	put16(out, v & 0xffff);
	put16(out, (v >> 16) & 0xffff);
}

JNIEXPORT void JNICALL Java_org_jallerex_windowsWia_WindowsWiaInterface_acquireImage(JNIEnv *env, jobject self, jobject device, jobject file, jobject parameters)
{
	int xres = parameter(env, parameters, "IPS_XRES", 100);
	int yres = parameter(env, parameters, "IPS_YRES", xres);
	/* without an extent the whole letter page is scanned */
	int width = parameter(env, parameters, "IPS_XEXTENT", xres * 17 / 2);
	int height = parameter(env, parameters, "IPS_YEXTENT", yres * 11);
	int x0 = parameter(env, parameters, "IPS_XPOS", 0);
	int y0 = parameter(env, parameters, "IPS_YPOS", 0);
	int depth = parameter(env, parameters, "IPA_DEPTH", 24);
	if (depth != 1 && depth != 8)
		depth = 24;

	jclass fileClass = (*env)->GetObjectClass(env, file);
	jstring jpath = (jstring) (*env)->CallObjectMethod(env, file,
			(*env)->GetMethodID(env, fileClass, "getAbsolutePath", "()Ljava/lang/String;"));
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *out = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (out == NULL || width <= 0 || height <= 0) {
		if (out != NULL)
			fclose(out);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "cannot acquire the image");
		return;
	}

	/* rows are padded to 4 bytes; 8 and 1 bit images carry a gray palette */
	int rowBytes = ((width * depth + 31) / 32) * 4;
	int colors = depth == 24 ? 0 : 1 << depth;
	int offset = 14 + 40 + colors * 4;
	fputc('B', out);
	fputc('M', out);
	put32(out, offset + rowBytes * height);
	put32(out, 0);
	put32(out, offset);
	put32(out, 40);
	put32(out, width);
	put32(out, height);
	put16(out, 1);
	put16(out, depth);
	put32(out, 0);
	put32(out, rowBytes * height);
	/* dots per inch to pixels per meter */
	put32(out, xres * 10000 / 254);
	put32(out, yres * 10000 / 254);
	put32(out, colors);
	put32(out, 0);
	for (int i = 0; i < colors; i++)
		put32(out, (255 * i / (colors - 1)) * 0x10101);

	unsigned char *row = malloc(rowBytes);
	/* the first stored row is the bottom one */
	for (int j = height - 1; j >= 0; j--) {
		int y = y0 + j;
		for (int i = 0; i < rowBytes; i++)
			row[i] = 0;
		for (int i = 0; i < width; i++) {
			int x = x0 + i;
			if (depth == 24) {
				row[i * 3] = (255 - x) & 0xff;
				row[i * 3 + 1] = y & 0xff;
				row[i * 3 + 2] = x & 0xff;
			} else if (depth == 8)
				row[i] = (x + y) & 0xff;
			else if ((x / 8 + y / 8) % 2 != 0)
				row[i / 8] |= 0x80 >> (i % 8);
		}
		fwrite(row, 1, rowBytes, out);
	}
	free(row);
	fclose(out);
}
