# Placeholder for the Blender add-on of the farm (a host-application plug-in, another program).
