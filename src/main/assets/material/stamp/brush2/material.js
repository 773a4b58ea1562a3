{"root": {"Name": "brush2", "Type": 8}}
