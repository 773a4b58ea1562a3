{"root": {"Name": "brush4", "Type": 10, "ApplyFore": 1}}
