// Navigation of the exported pages: moving between the pages of a multipage SCO, continuing to
// the next activity, and leaving a page of a multipage SCO other than its last one.
var pageChange = false;

function GoToPage(url) {
	pageChange = true;
	window.location.href = url;
}

function Continue() {
	SetValue("adl.nav.request", "continue");
	Terminate();
}

function onUnexpectedExit(title) {
	// Moving to another page of the same SCO keeps the session open.
	if (pageChange)
		return;
	SetValue("cmi.location", title);
	SetValue("cmi.exit", "suspend");
	Terminate();
}
