{"root": {"Name": "brush5", "Type": 11, "ApplyFore": 1}}
