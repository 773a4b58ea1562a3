{"root": {"Name": "brush2", "Type": 8, "ApplyFore": 1}}
