{"root": {"Name": "marker", "Type": 3, "ApplyFore": 1}}
