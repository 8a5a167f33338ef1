Placeholder for the 64-bit LightWave plug-in of the farm (a host-application plug-in, another program).
