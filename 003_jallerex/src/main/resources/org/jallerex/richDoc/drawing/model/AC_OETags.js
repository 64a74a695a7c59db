// Flash animations of exported pages: the version of the installed Flash Player, and the object
// element that plays an animation.
function flashPlayerVersion() {
	var plugin = navigator.plugins ? navigator.plugins["Shockwave Flash"] : null;
	if (plugin && plugin.description) {
		var version = plugin.description.match(/(\d+)\./);
		return version ? parseInt(version[1], 10) : 0;
	}
	try {
		var player = new ActiveXObject("ShockwaveFlash.ShockwaveFlash");
		return parseInt(player.GetVariable("$version").split(" ")[1].split(",")[0], 10);
	} catch (e) {
		return 0;
	}
}

function hasFlashPlayer(majorVersion) {
	return flashPlayerVersion() >= majorVersion;
}

function writeFlashObject(src, width, height, bgcolor) {
	document.write('<object type="application/x-shockwave-flash" data="' + src + '" width="' + width
			+ '" height="' + height + '"><param name="movie" value="' + src + '" />'
			+ '<param name="bgcolor" value="' + bgcolor + '" /></object>');
}
