# Placeholder for the Maxwell Studio script that sends a scene to the manager (another program).
