{"root": {"Name": "airbrush", "Type": 12, "ApplyFore": 1}}
