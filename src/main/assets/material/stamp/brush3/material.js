{"root": {"Name": "brush3", "Type": 9}}
