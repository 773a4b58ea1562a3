{"root": {"Name": "brush1", "Type": 7}}
