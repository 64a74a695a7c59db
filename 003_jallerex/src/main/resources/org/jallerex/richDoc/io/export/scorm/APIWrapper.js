// Finds the SCORM 2004 run-time API (API_1484_11) of the LMS in a parent or opener window and
// starts and ends the communication session of a SCO.
var api = null;
var initialized = false;

function findAPI(win) {
	for (var i = 0; win != null && i < 10; i++) {
		if (win.API_1484_11 != null)
			return win.API_1484_11;
		if (win.parent == null || win.parent == win)
			break;
		win = win.parent;
	}
	return null;
}

function getAPI() {
	if (api == null) {
		api = findAPI(window);
		if (api == null && window.opener != null)
			api = findAPI(window.opener);
	}
	return api;
}

function Initialize() {
	var lms = getAPI();
	if (lms != null && !initialized)
		initialized = lms.Initialize("") == "true";
	return initialized;
}

function Terminate() {
	var lms = getAPI();
	if (lms != null && initialized) {
		lms.Terminate("");
		initialized = false;
	}
}

function SetValue(name, value) {
	var lms = getAPI();
	return lms != null ? lms.SetValue(name, value) : "false";
}
