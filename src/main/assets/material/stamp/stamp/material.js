{"root": {"Name": "stamp", "Type": 1, "DefaultSize": 60}}
