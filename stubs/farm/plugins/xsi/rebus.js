// Placeholder for the Softimage menu script; the manager writes the farm script path in here.
var farmScript = "__farmjs__";
