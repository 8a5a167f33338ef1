// Placeholder for the Softimage main plug-in file; the manager puts the menu script in below.
__rebusscript__
