/*
 * Stand-in for the Windows-only jdc library: the solver's model-file parser, built for Linux
 * against the JDK's jni.h. It reads the plain model-file form that the Documentation Manager's
 * new-file templates (002's tree/newProblem.txt and newSubmodel.txt) create:
 *
 *   *: Title                       the title, on the first line
 *   ::: text                       documentation, of the part it stands in: before the first '*'
 *                                  line the system description, after it the model description,
 *                                  after a second '*' line the result description
 *   *SYSTEM;                       a line starting with '*' opens the next part: the first one
 *                                  the model's data, a later one the analysis
 *   : text                         a comment to the end of the line
 *   ... :: text                    the comment of the statement (or list item) ending on the line
 *
 * In the data part each statement ends with ';':
 *   A, B / P = 1, Q;               in a .mod file the first statement: its formal nodes and, after
 *                                  '/', its formal parameters with their default values
 *   NAME = value;                  a system parameter
 *   NAME > submodel A, B / 1, 2;   a module: the submodel's file is submodel.mod, found by the
 *                                  project's RalvazoFileDatabase; the values after '/' are its
 *                                  formal parameters in order
 *   anything else;                 an element of the model, passed on unparsed
 *
 * The answers are the XML that 002's RalvazoDatabase and RalvazoData read; locations are byte
 * offsets into the file. reloadFile and openFile have nothing to do here: every call reads the
 * file again, and there is no solver shell to open a file in.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct {
	char *p;
	size_t n, cap;
} Buf;

static void putn(Buf *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void put(Buf *b, const char *s)
{
	putn(b, s, strlen(s));
}

static int isBlank(char c)
{
	return c == ' ' || c == '\t' || c == '\r' || c == '\n';
}

/* s[0..n) with blanks around it cut off and XML's special characters escaped. */
static void putEscaped(Buf *b, const char *s, size_t n)
{
	while (n > 0 && isBlank(*s))
		s++, n--;
	while (n > 0 && isBlank(s[n - 1]))
		n--;
	for (size_t i = 0; i < n; i++) {
		switch (s[i]) {
		case '&': put(b, "&amp;"); break;
		case '<': put(b, "&lt;"); break;
		case '>': put(b, "&gt;"); break;
		case '"': put(b, "&quot;"); break;
		default: putn(b, s + i, 1);
		}
	}
}

static void putAttr(Buf *b, const char *name, const char *s, size_t n)
{
	put(b, " ");
	put(b, name);
	put(b, "=\"");
	putEscaped(b, s, n);
	put(b, "\"");
}

static void putRange(Buf *b, long from, long to)
{
	char text[64];
	snprintf(text, sizeof text, " from=\"%ld\" to=\"%ld\"", from, to);
	put(b, text);
}

static char *readFile(const char *path, size_t *length)
{
	FILE *in = fopen(path, "rb");
	if (in == NULL)
		return NULL;
	Buf b = {0};
	char chunk[8192];
	size_t n;
	putn(&b, "", 0);
	while ((n = fread(chunk, 1, sizeof chunk, in)) > 0)
		putn(&b, chunk, n);
	fclose(in);
	*length = b.n;
	return b.p;
}

/* What one file holds. */
typedef struct {
	Buf xml;		/* the system element's children */
	Buf desc[3];		/* system, model and result descriptions */
	Buf submodels;		/* the submodels its modules use, each followed by '\n' */
	const char *title;
	size_t titleLength;
} Model;

/* One statement of the data part: its characters, their offsets and the comments of their lines. */
typedef struct {
	char *c;
	long *at;
	const char **comment;
	size_t *commentLength;
	size_t n;
} Statement;

static int blank(const char *s, size_t n)
{
	for (size_t i = 0; i < n; i++)
		if (!isBlank(s[i]))
			return 0;
	return 1;
}

static size_t skipBlanks(Statement *s, size_t i, size_t end)
{
	while (i < end && isBlank(s->c[i]))
		i++;
	return i;
}

/* The item s[from..to) ended by the separator at to, as a named symbol: name, value, comment, location. */
static void putItem(Buf *b, const char *tag, Statement *s, size_t from, size_t to, int withValue)
{
	from = skipBlanks(s, from, to);
	size_t eq = from;
	while (eq < to && s->c[eq] != '=')
		eq++;
	put(b, "<");
	put(b, tag);
	putAttr(b, "name", s->c + from, eq - from);
	if (withValue)
		putAttr(b, "value", s->c + eq + (eq < to), to - eq - (eq < to));
	putAttr(b, "comment", s->comment[to], s->commentLength[to]);
	putRange(b, s->at[from], s->at[to] + 1);
	put(b, "/>");
}

/* The first statement of a .mod file: formal nodes, '/', formal parameters. */
static void formalList(Model *m, Statement *s)
{
	Buf nodes = {0}, parameters = {0};
	long nodesFrom = -1, nodesTo = 0, parametersFrom = -1, parametersTo = 0;
	int afterSlash = 0;
	size_t start = 0;
	putn(&nodes, "", 0);
	putn(&parameters, "", 0);
	for (size_t i = 0; i < s->n; i++) {
		char c = s->c[i];
		if (c != ',' && c != '/' && c != ';')
			continue;
		size_t from = skipBlanks(s, start, i);
		if (from < i) {
			putItem(afterSlash ? &parameters : &nodes, afterSlash ? "formalParameter" : "formalEntity", s, start, i, afterSlash);
			if (afterSlash) {
				if (parametersFrom < 0)
					parametersFrom = s->at[from];
				parametersTo = s->at[i] + 1;
			} else {
				if (nodesFrom < 0)
					nodesFrom = s->at[from];
				nodesTo = s->at[i] + 1;
			}
		}
		if (c == '/')
			afterSlash = 1;
		start = i + 1;
	}
	if (nodesFrom >= 0) {
		put(&m->xml, "<formalNodes");
		putRange(&m->xml, nodesFrom, nodesTo);
		put(&m->xml, "/>");
	}
	if (parametersFrom >= 0) {
		put(&m->xml, "<formalParameters");
		putRange(&m->xml, parametersFrom, parametersTo);
		put(&m->xml, "/>");
	}
	put(&m->xml, nodes.p);
	put(&m->xml, parameters.p);
	free(nodes.p);
	free(parameters.p);
}

/* NAME > submodel nodes / values; */
static void module(Model *m, Statement *s, size_t gt)
{
	size_t last = s->n - 1, from = skipBlanks(s, 0, gt);
	size_t sub = skipBlanks(s, gt + 1, last), subEnd = sub;
	while (subEnd < last && strchr(" \t\r\n,/;", s->c[subEnd]) == NULL)
		subEnd++;
	put(&m->xml, "<module");
	putAttr(&m->xml, "name", s->c + from, gt - from);
	putAttr(&m->xml, "comment", s->comment[last], s->commentLength[last]);
	putRange(&m->xml, s->at[from], s->at[last] + 1);
	putAttr(&m->xml, "submodel", s->c + sub, subEnd - sub);
	put(&m->xml, ">");
	putn(&m->submodels, s->c + sub, subEnd - sub);
	put(&m->submodels, "\n");
	const char *slash = memchr(s->c + subEnd, '/', last - subEnd);
	if (slash != NULL) {
		size_t start = slash - s->c + 1;
		int index = 0;
		for (size_t i = start; i <= last; i++)
			if (s->c[i] == ',' || i == last) {
				char text[32];
				snprintf(text, sizeof text, "<parameter index=\"%d\"", index++);
				put(&m->xml, text);
				putAttr(&m->xml, "value", s->c + start, i - start);
				put(&m->xml, "/>");
				start = i + 1;
			}
	}
	put(&m->xml, "</module>");
}

static void statement(Model *m, Statement *s, int first, int isSubmodel)
{
	if (first && isSubmodel) {
		formalList(m, s);
		return;
	}
	/* a name, then '>' for a module or '=' for a system parameter */
	size_t i = skipBlanks(s, 0, s->n);
	while (i < s->n && !isBlank(s->c[i]) && strchr("=>;,", s->c[i]) == NULL)
		i++;
	i = skipBlanks(s, i, s->n);
	if (s->c[i] == '>')
		module(m, s, i);
	else if (s->c[i] == '=')
		putItem(&m->xml, "systemParameter", s, 0, s->n - 1, 1);
}

static void error(Model *m, const char *message, long line)
{
	char text[200];
	snprintf(text, sizeof text, "<error>line %ld: %s</error>", line, message);
	put(&m->xml, text);
}

static void parse(Model *m, const char *text, size_t length, int isSubmodel)
{
	Statement s = {malloc(length + 1), malloc((length + 1) * sizeof(long)),
		malloc((length + 1) * sizeof(char *)), malloc((length + 1) * sizeof(size_t)), 0};
	int part = 0, statements = 0, first = 1;
	size_t content = 0;	/* the statement's characters that aren't blank */
	long line = 0, statementLine = 0;
	memset(m, 0, sizeof *m);
	putn(&m->xml, "", 0);
	putn(&m->submodels, "", 0);
	for (size_t ls = 0; ls < length; line++) {
		size_t le = ls;
		while (le < length && text[le] != '\n')
			le++;
		size_t p = ls;
		while (p < le && (text[p] == ' ' || text[p] == '\t'))
			p++;
		int empty = blank(text + p, le - p);
		if (first && !empty && le - p >= 2 && strncmp(text + p, "*:", 2) == 0) {
			m->title = text + p + 2;
			m->titleLength = le - p - 2;
		} else if (le - p >= 3 && strncmp(text + p, ":::", 3) == 0) {
			putn(&m->desc[part], text + p + 3, le - p - 3);
			put(&m->desc[part], "\n");
		} else if (p < le && text[p] == '*') {
			if (part == 1 && content > 0)
				error(m, "';' expected", statementLine + 1);
			if (part < 2)
				part++;
			s.n = content = 0;
		} else if (part == 1) {
			const char *colon = memchr(text + ls, ':', le - ls);
			size_t codeEnd = colon != NULL ? (size_t) (colon - text) : le;
			const char *comment = "";
			size_t commentLength = 0;
			if (colon != NULL && le - codeEnd >= 3 && strncmp(colon, ":::", 3) == 0) {
				putn(&m->desc[1], colon + 3, le - codeEnd - 3);
				put(&m->desc[1], "\n");
			} else if (colon != NULL && le - codeEnd >= 2 && colon[1] == ':') {
				comment = colon + 2;
				commentLength = le - codeEnd - 2;
			}
			for (size_t i = ls; i <= codeEnd && i < length; i++) {
				s.c[s.n] = i < codeEnd ? text[i] : '\n';
				if (!isBlank(s.c[s.n]) && content++ == 0)
					statementLine = line;
				s.at[s.n] = i;
				s.comment[s.n] = comment;
				s.commentLength[s.n++] = commentLength;
				if (i < codeEnd && text[i] == ';') {
					if (content > 1)
						statement(m, &s, statements++ == 0, isSubmodel);
					s.n = content = 0;
				}
			}
		}
		if (!empty)
			first = 0;
		ls = le + 1;
	}
	if (part == 1 && content > 0)
		error(m, "';' expected", statementLine + 1);
	if (part == 0)
		error(m, "no data part (a line starting with '*')", line);
	free(s.c);
	free(s.at);
	free(s.comment);
	free(s.commentLength);
}

static void freeModel(Model *m)
{
	free(m->xml.p);
	free(m->submodels.p);
	for (int i = 0; i < 3; i++)
		free(m->desc[i].p);
}

/* The model's system element. */
static void putSystem(Buf *b, Model *m)
{
	static const char *descriptions[] = {"systemDescription", "modelDescription", "resultDescription"};
	put(b, "<system");
	if (m->title != NULL)
		putAttr(b, "title", m->title, m->titleLength);
	put(b, ">");
	for (int i = 0; i < 3; i++)
		if (m->desc[i].n > 0) {
			put(b, "<");
			put(b, descriptions[i]);
			put(b, ">");
			putEscaped(b, m->desc[i].p, m->desc[i].n);
			put(b, "</");
			put(b, descriptions[i]);
			put(b, ">");
		}
	put(b, m->xml.p);
	put(b, "</system>");
}

static int isSubmodelFile(const char *path)
{
	const char *dot = strrchr(path, '.');
	return dot != NULL && strcasecmp(dot, ".mod") == 0;
}

/* The UTF-8 bytes of a Java string; the caller frees them. */
static char *fromJava(JNIEnv *env, jstring s)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jsize n = (*env)->GetArrayLength(env, bytes);
	char *out = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
	out[n] = 0;
	return out;
}

static jstring toJava(JNIEnv *env, const char *s, size_t n)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
	return (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Parses the file; NULL when it can't be read. */
static char *load(const char *path, Model *m)
{
	size_t length;
	char *text = readFile(path, &length);
	if (text != NULL)
		parse(m, text, length, isSubmodelFile(path));
	return text;
}

static jstring info(JNIEnv *env, jstring jpath, int problem)
{
	char *path = fromJava(env, jpath);
	Model m;
	Buf b = {0};
	put(&b, problem ? "<problem>" : "");
	char *text = load(path, &m);
	if (text != NULL) {
		putSystem(&b, &m);
		freeModel(&m);
	} else {
		put(&b, "<system><error>cannot read ");
		putEscaped(&b, path, strlen(path));
		put(&b, "</error></system>");
	}
	put(&b, problem ? "</problem>" : "");
	jstring result = toJava(env, b.p, b.n);
	free(text);
	free(path);
	free(b.p);
	return result;
}

JNIEXPORT jstring JNICALL Java_net_ralvazo_jdc_JdcInterface_buildProblemInfo0(JNIEnv *env, jobject self, jstring path)
{
	return info(env, path, 1);
}

JNIEXPORT jstring JNICALL Java_net_ralvazo_jdc_JdcInterface_buildSubmodelInfo0(JNIEnv *env, jobject self, jstring path, jstring name)
{
	return info(env, path, 0);
}

JNIEXPORT void JNICALL Java_net_ralvazo_jdc_JdcInterface_reloadFile(JNIEnv *env, jobject self, jstring path)
{
}

JNIEXPORT void JNICALL Java_net_ralvazo_jdc_JdcInterface_openFile(JNIEnv *env, jobject self, jstring path)
{
}

/* Whether the list of lines holds path as one of them. */
static int listed(Buf *list, const char *path)
{
	for (char *line = list->p, *end; (end = strchr(line, '\n')) != NULL; line = end + 1)
		if ((size_t) (end - line) == strlen(path) && strncmp(line, path, end - line) == 0)
			return 1;
	return 0;
}

/* The path of name.mod as RalvazoFileDatabase finds it from the directory of file, or NULL. */
static char *findSubmodel(JNIEnv *env, const char *name, size_t n, const char *file)
{
	jclass fileClass = (*env)->FindClass(env, "java/io/File");
	jclass database = (*env)->FindClass(env, "net/ralvazo/jdc/RalvazoFileDatabase");
	jobject instance = (*env)->CallStaticObjectMethod(env, database,
			(*env)->GetStaticMethodID(env, database, "getInstance", "()Lnet/ralvazo/jdc/RalvazoFileDatabase;"));
	jobject dir = (*env)->NewObject(env, fileClass, (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"),
			toJava(env, file, strlen(file)));
	dir = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, fileClass, "getParentFile", "()Ljava/io/File;"));
	Buf fileName = {0};
	putn(&fileName, name, n);
	put(&fileName, ".mod");
	jobject found = (*env)->CallObjectMethod(env, instance, (*env)->GetMethodID(env, database, "findRalvazoFile",
			"(Ljava/lang/String;Ljava/io/File;)Ljava/io/File;"), toJava(env, fileName.p, fileName.n), dir);
	free(fileName.p);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (found == NULL)
		return NULL;
	jstring path = (*env)->CallObjectMethod(env, found, (*env)->GetMethodID(env, fileClass, "getAbsolutePath", "()Ljava/lang/String;"));
	return fromJava(env, path);
}

JNIEXPORT jstring JNICALL Java_net_ralvazo_jdc_JdcInterface_getUsedSubmodels(JNIEnv *env, jobject self, jstring jpath)
{
	char *path = fromJava(env, jpath);
	Model m;
	Buf b = {0}, done = {0};
	put(&b, "<submodels>");
	putn(&done, "", 0);
	char *text = load(path, &m);
	if (text != NULL) {
		for (char *name = m.submodels.p, *end; (end = strchr(name, '\n')) != NULL; name = end + 1) {
			char *found = findSubmodel(env, name, end - name, path);
			Model sub;
			char *subText = found != NULL && !listed(&done, found) ? load(found, &sub) : NULL;
			if (subText != NULL) {
				put(&done, found);
				put(&done, "\n");
				put(&b, "<submodel");
				putAttr(&b, "path", found, strlen(found));
				putAttr(&b, "title", sub.title != NULL ? sub.title : "", sub.titleLength);
				put(&b, "/>");
				freeModel(&sub);
			}
			free(subText);
			free(found);
		}
		freeModel(&m);
	}
	put(&b, "</submodels>");
	jstring result = toJava(env, b.p, b.n);
	free(text);
	free(path);
	free(b.p);
	free(done.p);
	return result;
}

static int startsWith(const char *s, const char *prefix)
{
	return strncmp(s, prefix, strlen(prefix)) == 0;
}

/* The file's lines without documentation, up to the embedded documentation data. */
static void putData(Buf *b, const char *text, size_t length)
{
	for (size_t ls = 0; ls < length;) {
		size_t le = ls;
		while (le < length && text[le] != '\n')
			le++;
		if (le < length)
			le++;
		const char *line = text + ls;
		if (startsWith(line, ":Warning! Do not alter the following data!")
				|| startsWith(line, ":RALVAZO Documentation System v1.0 data"))
			break;
		size_t p = 0;
		while (ls + p < le && (line[p] == ' ' || line[p] == '\t'))
			p++;
		if (le - ls - p < 3 || strncmp(line + p, ":::", 3) != 0) {
			const char *doc = NULL;
			for (size_t i = 0; i + 3 <= le - ls && doc == NULL; i++)
				if (strncmp(line + i, ":::", 3) == 0)
					doc = line + i;
			putn(b, line, doc != NULL ? (size_t) (doc - line) : le - ls);
			if (doc != NULL)
				put(b, "\r\n");
		}
		ls = le;
	}
}

JNIEXPORT jstring JNICALL Java_net_ralvazo_jdc_JdcInterface_getDataWithoutDocumentation(JNIEnv *env, jobject self, jstring jpath)
{
	char *path = fromJava(env, jpath);
	size_t length = 0;
	char *text = readFile(path, &length);
	Buf b = {0};
	putn(&b, "", 0);
	if (text != NULL)
		putData(&b, text, length);
	jstring result = toJava(env, b.p, b.n);
	free(text);
	free(path);
	free(b.p);
	return result;
}

/* The data of the file, then that of each submodel it uses, each file once; done lists them. */
static void embed(JNIEnv *env, Buf *b, Buf *done, const char *path)
{
	Model m;
	size_t length;
	char *text = readFile(path, &length);
	if (text == NULL)
		return;
	put(done, path);
	put(done, "\n");
	putData(b, text, length);
	parse(&m, text, length, isSubmodelFile(path));
	for (char *name = m.submodels.p, *end; (end = strchr(name, '\n')) != NULL; name = end + 1) {
		char *found = findSubmodel(env, name, end - name, path);
		if (found != NULL && !listed(done, found)) {
			put(b, "\r\n");
			embed(env, b, done, found);
		}
		free(found);
	}
	freeModel(&m);
	free(text);
}

JNIEXPORT jstring JNICALL Java_net_ralvazo_jdc_JdcInterface_getDataWithEmbeddedSubmodels(JNIEnv *env, jobject self, jstring jpath)
{
	char *path = fromJava(env, jpath);
	Buf b = {0}, done = {0};
	putn(&b, "", 0);
	putn(&done, "", 0);
	embed(env, &b, &done, path);
	jstring result = toJava(env, b.p, b.n);
	free(path);
	free(b.p);
	free(done.p);
	return result;
}

/* Rewrites the title line ("*: title"), or puts one first where there is none. */
JNIEXPORT void JNICALL Java_net_ralvazo_jdc_JdcInterface_changeTitle(JNIEnv *env, jobject self, jstring jpath, jstring jtitle)
{
	char *path = fromJava(env, jpath), *title = fromJava(env, jtitle);
	size_t length = 0;
	char *text = readFile(path, &length);
	if (text != NULL) {
		Model m;
		Buf b = {0};
		parse(&m, text, length, isSubmodelFile(path));
		size_t from = m.title != NULL ? (size_t) (m.title - text) - 2 : 0;
		size_t to = m.title != NULL ? (size_t) (m.title - text) + m.titleLength : 0;
		if (to > from && text[to - 1] == '\r')
			to--;
		putn(&b, text, from);
		put(&b, "*: ");
		put(&b, title);
		if (m.title == NULL)
			put(&b, strstr(text, "\r\n") != NULL || length == 0 ? "\r\n" : "\n");
		putn(&b, text + to, length - to);
		FILE *out = fopen(path, "wb");
		if (out != NULL) {
			fwrite(b.p, 1, b.n, out);
			fclose(out);
		}
		freeModel(&m);
		free(b.p);
		free(text);
	}
	free(path);
	free(title);
}
