{"root": {"Name": "pen", "Type": 0, "ApplyFore": 1}}
