/*
 * Stand-in for the Windows-only windowsUtils library (registry and tray icons), built for Linux
 * against the JDK's jni.h.
 *
 * Registry look-ups answer from a settings file written like a .reg file:
 *   [HKEY_CURRENT_USER\Software\DYN\dynshell\Runtime]   a key
 *   Path=/some/folder                                    a value of that key
 *   @=pdffile                                            the key's default (unnamed) value
 * Lines starting with ';' or '#' are comments. Keys and value names match without regard to case,
 * as in the registry. %STUBS% in a value stands for the folder that holds the settings file. The
 * file is the one that the system property windowsUtils.registry names, else stubs/registry.reg
 * under the working directory. A value that the file lacks gives the caller's default ("" or 0
 * without one).
 *
 * The tray calls do nothing: this machine has no Windows tray.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static const char *rootName(jint base)
{
	switch ((unsigned int) base) {
	case 0x80000000u: return "HKEY_CLASSES_ROOT";
	case 0x80000001u: return "HKEY_CURRENT_USER";
	case 0x80000002u: return "HKEY_LOCAL_MACHINE";
	case 0x80000003u: return "HKEY_USERS";
	case 0x80000005u: return "HKEY_CURRENT_CONFIG";
	}
	return NULL;
}

/* The settings file's path; the caller frees it. */
static char *settingsFile(JNIEnv *env)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
			(*env)->NewStringUTF(env, "windowsUtils.registry"), (*env)->NewStringUTF(env, "stubs/registry.reg"));
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	char *path = strdup(s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	return path;
}

/* Copies value with each %STUBS% replaced by the folder of file; the caller frees it. */
static char *expand(const char *value, const char *file)
{
	const char *slash = strrchr(file, '/');
	size_t dirLength = slash != NULL ? (size_t) (slash - file) : 1;
	char *out = malloc(strlen(value) + (strlen(value) / 7 + 1) * dirLength + 1);
	char *o = out;
	while (*value) {
		if (strncmp(value, "%STUBS%", 7) == 0) {
			memcpy(o, slash != NULL ? file : ".", dirLength);
			o += dirLength;
			value += 7;
		} else
			*o++ = *value++;
	}
	*o = 0;
	return out;
}

/* The value of root\path, name ("" for the default value), or NULL; the caller frees it. */
static char *lookup(JNIEnv *env, jint base, jstring jpath, jstring jname)
{
	const char *root = rootName(base);
	if (root == NULL || jpath == NULL || jname == NULL)
		return NULL;
	char *file = settingsFile(env);
	FILE *in = fopen(file, "r");
	char *result = NULL;
	if (in != NULL) {
		const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
		const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
		char key[2048], line[4096];
		snprintf(key, sizeof key, "%s\\%s", root, path);
		const char *valueName = name[0] != 0 ? name : "@";
		int inKey = 0;
		while (result == NULL && fgets(line, sizeof line, in) != NULL) {
			line[strcspn(line, "\r\n")] = 0;
			if (line[0] == '[') {
				char *end = strrchr(line, ']');
				if (end != NULL)
					*end = 0;
				inKey = strcasecmp(line + 1, key) == 0;
			} else if (inKey && line[0] != ';' && line[0] != '#') {
				char *eq = strchr(line, '=');
				if (eq != NULL) {
					*eq = 0;
					if (strcasecmp(line, valueName) == 0)
						result = expand(eq + 1, file);
				}
			}
		}
		(*env)->ReleaseStringUTFChars(env, jpath, path);
		(*env)->ReleaseStringUTFChars(env, jname, name);
		fclose(in);
	}
	free(file);
	return result;
}

static jstring getString(JNIEnv *env, jint base, jstring path, jstring name, jstring defaultValue)
{
	char *value = lookup(env, base, path, name);
	if (value == NULL)
		return defaultValue != NULL ? defaultValue : (*env)->NewStringUTF(env, "");
	jstring result = (*env)->NewStringUTF(env, value);
	free(value);
	return result;
}

static jint getInt(JNIEnv *env, jint base, jstring path, jstring name, jint defaultValue)
{
	char *value = lookup(env, base, path, name);
	if (value == NULL)
		return defaultValue;
	char *end;
	long result = strtol(value, &end, 0);
	if (end == value)
		result = defaultValue;
	free(value);
	return (jint) result;
}

JNIEXPORT jstring JNICALL Java_org_jallerex_windowsUtils_WindowsRegistry_getRegString__ILjava_lang_String_2Ljava_lang_String_2(
		JNIEnv *env, jobject self, jint base, jstring path, jstring name)
{
	return getString(env, base, path, name, NULL);
}

JNIEXPORT jstring JNICALL Java_org_jallerex_windowsUtils_WindowsRegistry_getRegString__ILjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
		JNIEnv *env, jobject self, jint base, jstring path, jstring name, jstring defaultValue)
{
	return getString(env, base, path, name, defaultValue);
}

JNIEXPORT jint JNICALL Java_org_jallerex_windowsUtils_WindowsRegistry_getRegInt__ILjava_lang_String_2Ljava_lang_String_2(
		JNIEnv *env, jobject self, jint base, jstring path, jstring name)
{
	return getInt(env, base, path, name, 0);
}

JNIEXPORT jint JNICALL Java_org_jallerex_windowsUtils_WindowsRegistry_getRegInt__ILjava_lang_String_2Ljava_lang_String_2I(
		JNIEnv *env, jobject self, jint base, jstring path, jstring name, jint defaultValue)
{
	return getInt(env, base, path, name, defaultValue);
}

JNIEXPORT void JNICALL Java_org_jallerex_windowsUtils_WindowsUtils_setBaloonTextImpl(JNIEnv *env, jclass cls, jint id, jstring title, jstring text)
{
}

JNIEXPORT void JNICALL Java_org_jallerex_windowsUtils_WindowsUtils_createTrayIconImpl(JNIEnv *env, jclass cls, jint id, jstring tip, jint iconId)
{
}

JNIEXPORT void JNICALL Java_org_jallerex_windowsUtils_WindowsUtils_setTrayIcon(JNIEnv *env, jclass cls, jint id, jint iconId)
{
}

JNIEXPORT void JNICALL Java_org_jallerex_windowsUtils_WindowsUtils_setTrayTooltipImpl(JNIEnv *env, jclass cls, jint id, jstring tooltip)
{
}

JNIEXPORT void JNICALL Java_org_jallerex_windowsUtils_WindowsUtils_hideTrayIcon(JNIEnv *env, jclass cls, jint id)
{
}

/* Hands out a new icon id for each call. */
JNIEXPORT jint JNICALL Java_org_jallerex_windowsUtils_WindowsUtils_createIcon(JNIEnv *env, jclass cls, jint width, jint height, jbyteArray mask, jbyteArray data)
{
	static jint lastId = 0;
	return ++lastId;
}
