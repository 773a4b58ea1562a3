{"root": {"Name": "pencil", "Type": 4, "ApplyFore": 1, "PressSize": 1, "MinWidth": 30}}
