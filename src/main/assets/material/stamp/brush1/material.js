{"root": {"Name": "brush1", "Type": 7, "ApplyFore": 1}}
