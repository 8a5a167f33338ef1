// Placeholder for the Softimage farm script (a host-application plug-in, another program).
// The manager writes the plug-in folder in here:
var pluginDir = "__plugindir__";
