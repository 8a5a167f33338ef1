Placeholder for the 32-bit LightWave plug-in of the farm (a host-application plug-in, another program).
