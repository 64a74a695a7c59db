// X3D scenes of exported pages: a viewer plug-in for X3D plays <id>.x3d, and without one the
// picture <id>.png of the scene shows.
function displayX3d(id, width, height) {
	document.write('<object type="model/x3d+xml" data="' + id + '.x3d" width="' + width + '" height="' + height
			+ '"><img src="' + id + '.png" width="' + width + '" height="' + height + '" alt="" /></object>');
}
