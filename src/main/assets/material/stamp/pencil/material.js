{"root": {"Name": "pencil", "Type": 4, "PressSize": 1, "MinWidth": 30}}
