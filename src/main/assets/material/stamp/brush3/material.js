{"root": {"Name": "brush3", "Type": 9, "ApplyFore": 1}}
